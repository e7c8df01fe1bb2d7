/*
 * Runs the game's screens as a scene state machine on static state shared with Sprite, LevelData,
 * MenuScreen and GameApp. changeScene switches to loading scene 1, where each update call runs
 * loadNext to load one image from the target scene's resourcePaths row or, for the stage, one of
 * five stage-building steps; setScene then enters the target. Each frame, update advances timers
 * and stage outcomes, paint draws the scene with its overlays and the animated option menu, and
 * handleInput routes keys to the menu, item panel, dialogs or the player sprite. Menus are byte
 * arrays of text IDs: openMenu lays them out, drawMenu and updateMenu animate slide-in, cursor and
 * scatter, and updateMenu then runs the chosen ID. Progress, the music setting and high scores
 * persist as records 1, 2 and 3 of a record store.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

/** 游戏玩法 */
public class GamePlay {
	/**
	 * Scene codes used in this class: 0 logo, 1 loading, 2 title, 3 drawHelp, 4 drawAbout, 5
	 * drawInfo, 6 stage, 7 high scores, 10 and 12 story screens, 11 map, 13 more-games page.
	 * Starting at -1 makes the constructor's changeScene(0) see a different previous scene, so it
	 * goes through releaseScene rather than the same-scene path.
	 */
	public static byte currentScene = (byte) -1;

	public static GameApp app;
	/**
	 * graphics is not assigned in this class, yet every draw method here, including the static
	 * soft-key and arrow helpers, draws through it.
	 */
	public static Graphics graphics;
	
	/**
	 * level % 5 == 4 (levels 4, 9, 14, 19) marks the boss levels, which get no timer and no spawn
	 * slots. A win increments level before the result screen, so level 20 with a win also means
	 * level 19 was just cleared.
	 */
	public static byte level;						//关卡编号，20为教学关
	/**
	 * Read only as stageIndex - 1, when Sprite.buildOffsets builds the enemy data offsets.
	 */
	public static byte stageIndex = 21;			//关卡总数，含教学关
	
	/**
	 * Overwritten by every changeScene with the scene being left; countSceneItems compares the new
	 * target against it.
	 */
	public static int previousScene = -2;
	/**
	 * Target scene while loading scene 1 runs: loadNext reads resourcePaths[sceneArg] and finally
	 * calls setScene(sceneArg).
	 */
	public static int sceneArg = -1;				//场景参数
	/**
	 * loadNext loads sceneItemCount images first, then runs loadExtra stage steps, for
	 * totalLoadItems calls in all; loadedCount counts the calls. For the stage this is 13 images
	 * plus 5 steps, 18 in total.
	 */
	public static int sceneItemCount;				//场景图片数量
	public static int totalLoadItems;				//读取的总项目数
	public static int loadedCount;					//已读取的项目数
	public static int loadExtra;					//场景额外的加载步骤数
	/**
	 * Reset by setScene and advanced once per update; title palettes, blinking text and the HUD
	 * timer blink use it.
	 */
	public static int frameCounter;					//帧计数
	//游戏图片资源数组
	public static Image[] sprites = new Image[20];
	/**
	 * Slot i of sprites, spriteWidths and spriteHeights holds image i of the current scene's
	 * resourcePaths row. releaseScene nulls all 20 slots on a scene change, so the same index
	 * means a different image in each scene.
	 */
	public static short[] spriteWidths = new short[20];		//图片宽度
	public static short[] spriteHeights = new short[20];	//图片高度
	/**
	 * These images are loaded once in the constructor and kept across scenes, unlike the per-scene
	 * sprites.
	 */
	public static Image buttonImage;
	public static Image buttonBarImage;
	public static Image handImage;
	public static Image arrowImage;
	public static Image loadBarImage;
	public static Image loadImage;
	public static Image bgImage;
	/** 各场景读取的图片资源 */
	public static final String[][] resourcePaths = {
			{"/logo0.png", "/logo1.png", "/logo2.png", "/logo3.png",
				"/logo4.png", "/logo5.png", "/lbg.png",
				"/gameLogo.png", "/logo51.png", "/logo52.png", "/stat.png"},
			{"","",""},
			{"/splash.png", "/menubar.png", "/name.png"},
			{},
			{},
			{},
			{"/123.png", "/lose.png", "/start.png", "/win.png", "/bar.png", "/arrow.png", "/num.png", "/bgbar.png", 
				"/score_num.png", "/time_num.png", "/head.png", "/talkbar.png", "/magic.png"},
			{},
			{"/cover.png"},
			{"/smallmap.png", "mapsign.png"},
			{"",""},
			{"/big_map.png", "/dian.png", "/menubar.png"},
			{}
	};
	public static long sceneStartTime;
	/**
	 * Filled from GameApp.imageCache[5] the first time a stage is set up. Item 10 later puts
	 * altImages[1] into imageCache[5].
	 */
	public static Image bombImage;
	/**
	 * Set only by the tutorial confirmation. While true, drawStageIntro opens dialogs instead of
	 * the banner sequence, and a win returns straight to the map.
	 */
	public static boolean tutorial;
	public static boolean revealHidden;
	/**
	 * Only slot 1 is used: the fire image pair, loaded lazily during stage setup.
	 */
	public static Image[] altImages = new Image[3];
	public static boolean showHud;
	/**
	 * Reset at stage setup and raised for each spawned enemy except types 9 and 11.
	 */
	public static int enemyCount;
	public static boolean itemPanelOpen;
	/**
	 * 0 draws the blinking cursor, 1 plays the used-item fly-out animation, 2 shows the cannot-use
	 * hint; the value of arrowSize counts each animation down.
	 */
	public static byte arrowState;				//道具面板选框状态

	public static boolean musicOn = true;
	/**
	 * Triangle i of the title fan joins fanCenter with border points i and i + 1 of pointCoords,
	 * so its 16 points give 15 wedges.
	 */
	public static final int[] fanCenter = {120, 320};														//闪屏扇形的中心点
	public static final int[] pointCoords = {0, 320, 0, 249, 0, 190, 0, 124, 0, 60, 0, 0, 30, 0, 87, 0, 153, 0,
	    211, 0, 240, 0, 240, 56, 240, 123, 240, 188, 240, 246, 240, 320};												//画闪屏用的坐标数组
	/**
	 * Wedges 0–7 take colours 0–7 in order and wedges 8–14 take 6 - (i - 8) % 7, that is 6 down to
	 * 0, so the fan is coloured symmetrically about wedge 7: i = 8 gives 6 and i = 14 gives 0.
	 */
	public static final int[][] colorPalettes = {{4334445, 5858708, 3362210, 7054285, 4357311, 4357311, 7318221, 4357311},	
			{2634110, 5930653, 3636143, 6863051, 4365247, 4365247, 7324109, 4365247},	
			{2639742, 5866132, 3643567, 6867138, 4373183, 4373183, 7327169, 4373183}};	//闪屏各扇形的颜色	
	public static int barWidth = 150;
	/**
	 * {column, row} multiplied by LevelData.blockSize and rowSize gives the source rectangle in
	 * imageCache[13]. Entries 0–2 also draw the three HUD ability icons, and entries 0–10 draw the
	 * item panel.
	 */
	public static final int[][] gridCells = {{1, 4}, {0, 5}, {1, 5}, {0, 4}, {0, 3}, {1, 3}, 
			{1, 2}, {0, 2}, {1, 1}, {0, 1}, {1, 0}, {0, 0}};				//道具图标在图集中的格子坐标
	/**
	 * Each level lies in 1–6. Items 0–2 raise them up to the cap of 6. Losing a life, endGame and
	 * resetProgress put all three back to 1. They are saved first in record 1.
	 */
	public static byte[] powerUps = {1, 1, 1};					//3种能力的等级
	//标题画面阶段
	public static byte phase;
	/**
	 * 57 x,y dots, three between each pair of the 20 nodes in pathOffsets. drawMap turns the first
	 * maxLevel * 3 of them into unlocked dots, so maxLevel 19 covers all 114 values.
	 */
	public static final int[] pathPoints = {41, 55, 44, 59, 46, 64, 53, 75, 57, 77, 62, 77, 79, 79, 85, 77, 91, 76, 104, 79,
			105, 84, 108, 88, 106, 98, 103, 102, 101, 105, 89, 114, 83, 120, 77, 122, 70, 132, 73, 136, 77, 139, 91,
			142, 95, 138, 99, 138, 110, 138, 112, 143, 116, 146, 121, 160, 125, 166, 128, 172, 127, 187, 125, 194, 124,
			200, 126, 214, 130, 218, 134, 224, 144, 239, 148, 242, 152, 245, 161, 245, 166, 240, 169, 234, 185, 219,
			192, 214, 190, 205, 195, 188, 195, 182, 200, 177, 204, 167, 202, 162, 198, 160, 189, 150, 183, 151, 178,
			152, 173, 139, 172, 134, 175, 130};//大地图路径上的点
	/**
	 * One x,y node per normal level, with index equal to the level; drawMap shifts the map so node
	 * selectedSlot lands on bannerPos.
	 */
	public static final int[] pathOffsets = {40, 49, 48, 70, 68, 79, 100, 72, 110, 94, 96, 108, 69, 123, 84, 141, 103, 134, 119,
			152, 131, 180, 122, 206, 138, 231, 157, 252, 176, 229, 193, 197, 208, 173, 194, 155, 172, 148, 169, 127};//大地图上各关卡的节点
	/**
	 * bannerSize[0] is the width of the black left panel that holds the level list; bannerSize[1]
	 * adds to the height of the black top band.
	 */
	public static final int[] bannerSize = {90, 10};
	public static final int[] bannerPos = {176, 130};			
	/**
	 * Highest level that can be chosen on the map, 0–19. A win raises it and it is saved in record
	 * 1.
	 */
	public static int maxLevel;							
	/**
	 * Dialog box state: dialogPage is the page shown; handleInput advances it per level, and
	 * setDialog loads its text.
	 */
	private boolean dialogOpen;						
	private int dialogPage;						
	/**
	 * listCount is the number of wrapped lines and listY the y of the first one; each scroll moves
	 * listY up by three lines. listDrawY is the cursor drawDialog uses while drawing.
	 */
	public static int listCount;				
	public static int listY;						
	public static int listDrawY;		
	/**
	 * Same value as halfLine; dialog code uses this name and menu code the other.
	 */
	public static final int lineHeight = GameApp.fontHeight + 2;				//选项行高
	
	/**
	 * Portrait frame in sprites[7], 50 px per frame, set per dialog page.
	 */
	public static int menuOffset;					//图片横坐标的偏移
	public static int menuGap;
	public static int menuStep;
	/**
	 * Last value passed to openDialog. drawSoftKeys blinks the left soft key while it is 3, and
	 * closing the opening tutorial dialog clears 5 back to 0.
	 */
	public static int tutorialStep;
	/**
	 * Shown on the HUD, reset to 0 at stage setup, and the base of roundScore.
	 */
	public static int bonusScore;			
	/**
	 * computeRoundScore sets roundScore and targetScore = score + roundScore. The tally then moves
	 * score up to targetScore, and handleInput waits for score == targetScore before leaving the
	 * tally.
	 */
	public static int roundScore;					//本局得分			
	public static int score;										
	/**
	 * 1 after a lost life and 0 after a win; it removes the time bonus and adds the -50 line in
	 * the tally.
	 */
	public static int scoreType;	
	/**
	 * During the tally, bonusAcc holds time points still to move, bonusX the death penalty still
	 * to move (from -50 up to 0) and bonusY the displayed round total.
	 */
	public static int bonusAcc;						//时间得分					
	public static int bonusX;
	public static int bonusY;
	public static int targetScore;					//总分
	/**
	 * Five entries kept in descending order by sortScores; slot 4 is the lowest and receives a new
	 * score before the name is entered and the table re-sorted.
	 */
	public static int[] highScores;
	public static String[] playerNames;			
	public static String[] scoreLabels = {"杀敌得分", "道具得分", "时间得分", "死亡扣分", "本关得分", "累计得分"};
	public static String scoreTitle = "得分统计";
	/**
	 * Each character is 'A' to 'Z' or a space; the six characters become the stored name.
	 */
	public static char[] nameChars = new char[6];						//输入的玩家姓名
	/**
	 * tallyAcc carries points between tally rows within one frame; tallyPhase is 0 before the key
	 * press, 1 while categories drain into the round total, and 2 while the round total moves into
	 * score.
	 */
	public static int tallyAcc;							
	public static int tallyStep;					
	public static int tallyPhase;				
	/**
	 * Indices match gridCells and the item name text 81 + index; the counts are saved in record 1.
	 */
	public static int[] itemCounts = new int[11];							//各道具的数量						
	/**
	 * Top-left x,y of each item cell, minus 1, recorded while drawItemPanel draws so the cursor
	 * and fly-out can frame the selected cell.
	 */
	public static int[] hitBoxes = new int[22];
	/**
	 * Panel top: it slides from 320 to 220 in 20 px steps and back again.
	 */
	public static int panelY;
	public static int arrowSize;
	/**
	 * 0 slides in, 1 holds, 2 slides out. The item panel, intro banners and result banners all
	 * share this field and slideX.
	 */
	public static int slideState;
	public static int selectedItem;
	/**
	 * If the selected item's name is wider than the 236 px text strip, titleScroll moves it left 2
	 * px per frame and restarts it at 240 once it has left the strip; otherwise it stays at 0.
	 */
	public static int titleWidth;
	public static int titleScroll;
	public static int tickCount;
	/**
	 * Offset of the used-item icon from its cell: flyX grows by 8 per frame and flyY by an
	 * accelerating flySpeed.
	 */
	public static int flyY;
	public static int flySpeed;
	public static int flyX;
	public static int itemIndex;
	public static int itemScroll;
	public static int maxItems = 7;
	public static int cooldownA;
	public static int cooldownB;
	public static int pendingAction = 0;							//1为失败，2为过关
	public static int timeLeft = 0;				//本关可用时间				
	/**
	 * Sum of GameApp.frameTime plus any positive GameApp.extraTime since the last reset. On the
	 * stage a second comes off timeLeft each time it passes 1000; intro banners hold until it
	 * passes 200 and result banners until it passes 600.
	 */
	public static int frameTimer = 0;				//时间计数
	/**
	 * True from stage setup until the intro ends; it blocks the pause menu, the item panel and
	 * player input.
	 */
	public static boolean stageStarting;					
	/**
	 * Step of the stage intro: 0 asks the item question, 1 opens the item panel, 3 opens the level
	 * dialog if there is one, 4–7 slide the banners, 8 ends the intro. In the tutorial it holds
	 * the dialog page to open, and -1 after openDialog has used it.
	 */
	public static int pendingMenu;				
	public static boolean resultShown;
	/**
	 * 0 slides the lose banner, 1 shows the level name and lives card, 2 slides the win banner, 3
	 * shows the score tally.
	 */
	public static int resultMode;				
	/**
	 * Banner x: 240 starts it off the right edge.
	 */
	public static int slideX;										
	/**
	 * Cleared at stage setup; while true the stage timer stops and keys are not forwarded to
	 * Sprite.
	 */
	public static boolean paused;					
	/**
	 * Row index of a 13 px label in buttonImage; -1 hides that soft key.
	 */
	public static int softKeyLeft = -1;
	public static int softKeyRight = -1;
	public static final byte[] introSeq = {0, 1, 98, 2, 3, 4, 5, 6};		//闪屏下的选项
	public static final byte[] pauseSeq = {7, 78, 2, 4, 10, 6};		//暂停菜单的选项
	public static final byte[] optionSeq = {12};												//音乐开关的选项
	public static final byte[] musicSeq = {52, 53};						//是否开启音乐的选项
	/**
	 * Several sequences share the yes/no IDs 52 and 53, so openMenu, drawMenu and updateMenu tell
	 * them apart only by array identity: each must stay a separate array.
	 */
	public static final byte[] tutorialSeq = {52, 53};						//教学关确认的选项
	public static final byte[] moreGameSeq = {52, 53};						//更多游戏的选项
	public static final byte[] exitSeq = {52, 53};												//返回标题的确认选项
	public static final byte[] newGameSeq = {52, 53};							//开始新游戏的确认选项
	/**
	 * Entry i is text ID 19 + i, the same ID drawRoundResult uses for level i's name, and picking
	 * it sets level to i.
	 */
	public static final byte[] levelSeq = {19, 20, 21, 22, 23, 24, 25, 26, 27, 28, 29, 30, 31, 32, 33, 34, 35, 36, 37, 38};	//选关界面的选项
	public static final byte[] restartSeq = {52, 53};					//重新开始本关的确认选项
	public static final byte[] loseSeq = {52, 53};
	public static final byte[] itemSeq = {52, 53};
	/**
	 * Row pitch of every menu; halfLineOffset centres the rules and the highlight on a row.
	 */
	public static final int halfLine = GameApp.fontHeight + 2;			//选项行高
	public static final int halfLineOffset = halfLine >> 1;	//行高的一半
	/**
	 * Menu cursor; with levelSeq it becomes the level chosen and the map's blinking node.
	 */
	public static int selectedSlot;				
	/**
	 * 0 while items slide in, 1 while the menu takes input, 2 while unselected items scatter
	 * before slideAction runs.
	 */
	public static byte slideStep;				
	/**
	 * ID of the chosen item with bit 0x80 removed; updateMenu switches on it once the scatter
	 * finishes.
	 */
	public static byte slideAction;		
	public static int seqLength;			
	public static int nameWidth;										
	/**
	 * Compared by reference against the named sequences to choose layout, colours, question text
	 * and actions.
	 */
	public static byte[] currentSeq;										//当前菜单选项序列
	public static int listBaseY;												//菜单首项的y坐标
	/**
	 * seqX is indexed by item; drawMenu reads seqY by visible row (item index minus first
	 * visible), and seqVel holds each row's scatter speed.
	 */
	public static int[] seqX = new int[20];								//菜单项的横坐标
	public static int[] seqY = new int[20];						//菜单项的纵坐标
	public static int[] seqVel = new int[20];						//菜单项的移动速度
	/**
	 * While true, handleInput sends every key to handleMenuInput and paint overlays drawMenu.
	 */
	public static boolean seqRunning;			
	/**
	 * Rows shown at once; calcFirstVisible slides this window to keep selectedSlot in view.
	 */
	public static int seqVisible;				
	public static int firstVisible;				
	public static int listHeight;					//菜单列表可视化区域高度		
	/**
	 * Height of the darkened band: it grows 32 px per frame up to listHeight while items slide in
	 * and shrinks back during the scatter.
	 */
	public static int revealHeight;				
	public static int listCenterY;								
	/**
	 * scrollX, the hand cursor's x, eases toward targetScrollX, which updateCursorTarget sets just
	 * left of the selected text.
	 */
	public static int targetScrollX;				
	public static int scrollX;									
	/**
	 * Advanced once per drawMenu; it flashes the chosen row during the scatter and the selected
	 * node on the map.
	 */
	public int blinkTick;					
	/**
	 * x of two white pixels that run in opposite directions, 2 px per frame, along the band's top
	 * and bottom rules, wrapping within 1–240.
	 */
	public int lineLeft;						
	public int lineRight;							
	/**
	 * Sideways shift of the selected row: -10 on the intro menu, 8 on the level list, 0 elsewhere.
	 */
	public static int cursorOffset;						
	/**
	 * Whether record 1 holds progress; when false the second intro entry is greyed and cannot be
	 * chosen.
	 */
	public static boolean recordOneSaved;
	/**
	 * Toggles 0 and 1 each drawMenu to jitter the hand cursor by one pixel.
	 */
	public static int cursorFrame;
	/**
	 * A single pending sound request: requestSound overwrites it, so only the last request before
	 * the next update plays, and flushSoundRequest sends it at the start of update.
	 */
	private static int requestFlags;							
	private static int requestArg1;
	private static int requestArg2;												
	/**
	 * Saved in record 2 as byte 0 for on and 1 for off; every place that changes it also calls
	 * SoundPlayer.setEnabled.
	 */
	public static boolean musicChoice = true;							
	/**
	 * Handles from SoundPlayer.load; -1 in slot 5 means the set must be loaded again.
	 */
	public static int[] soundIds;													
	//星星动画状态
	public static int[] starAlpha = new int[6];
	public static int[] starX = new int[6];
	public static int[] starY = new int[6];
	public static int[] starW = new int[6];
	public static int[] starH = new int[6];
	public static boolean starsActive;
	public static int beamTick;										
	public static int beamRow;									
	/**
	 * The logo screen advances it once per paint up to 24, waits at 24 for the music answer, and
	 * moves on to the credits at 25.
	 */
	public int fadeStep;	

	/** 开场动画帧序号 */
	public static int creditIndex = 0;
	/**
	 * The seventh element of most creditScript rows; drawCredits reads only the first six, so this
	 * value does not affect drawing here.
	 */
	public static int creditStep = 40;	
	/**
	 * x of the three credit columns relative to the centred background; values 3 and 4 in the
	 * script force the first and last of these.
	 */
	public int[] titleXs = {35, 88, 140};												//动画中横坐标的数组
	public int[] jumpDeltas = {16, 14, 5, 1, -3, -2, 2};
	public int[] jumpSlots = {16, 12, 2, -8, -12};
	public int[] jumpYs = {18, 15, -2, 0};
	public int fadeBase = 72;
	/**
	 * One row per painted credits frame: three (sprite slot, y) pairs for columns 0–2. Slot -1
	 * hides the column, 3 and 4 also move it to the outer columns, and 5 selects a face by its y
	 * value. The arrays above must be declared first, because instance fields initialise in source
	 * order and this table copies their values.
	 */
	public int[][] creditScript =
		{{2, jumpDeltas[6], 0, jumpDeltas[6], 1, jumpDeltas[6], 500},
			{2, jumpDeltas[2], 0, jumpDeltas[2], 1, jumpDeltas[2], creditStep},                               
			{2, jumpDeltas[1], 0, jumpDeltas[1], 1, jumpDeltas[1], creditStep},                               
			{2, jumpDeltas[0], 0, jumpDeltas[0], 1, jumpDeltas[0], creditStep, 2},
			{-1, jumpYs[0], -1, jumpYs[0], -1, jumpYs[0], creditStep},
			{-1, jumpYs[0], 5, jumpYs[0], -1, jumpYs[0], creditStep},
			{-1, jumpYs[0], 5, jumpYs[1], -1, jumpYs[0], creditStep},
			{-1, jumpYs[0], 5, jumpYs[2], -1, jumpYs[0], creditStep},
			{-1, jumpYs[0], 5, jumpYs[3], -1, jumpYs[0], creditStep},
			{-1, jumpYs[0], 5, jumpYs[0], -1, jumpYs[0], creditStep},
			{-1, jumpYs[0], 5, jumpYs[1], 5, jumpYs[0], creditStep, 1},
			{-1, jumpYs[0], 5, jumpYs[2], 5, jumpYs[1], creditStep},
			{5, jumpYs[0], 5, jumpYs[3], 5, jumpYs[2], creditStep},               
			{5, jumpYs[1], 5, jumpYs[0], 5, jumpYs[3], creditStep},
			{5, jumpYs[2], 5, jumpYs[1], 5, jumpYs[0], creditStep},
			{5, jumpYs[3], 5, jumpYs[2], 5, jumpYs[1], creditStep},
			{5, jumpYs[0], 5, jumpYs[3], 5, jumpYs[2], creditStep},           
			{5, jumpYs[1], 5, jumpYs[0], 5, jumpYs[3], creditStep},
			{5, jumpYs[2], 2, jumpDeltas[0], 5, jumpYs[0], creditStep},
			{5, jumpYs[3], 2, jumpDeltas[1], 5, jumpYs[1], creditStep},
			{5, jumpYs[0], 2, jumpDeltas[2], 5, jumpYs[2], creditStep},
			{5, jumpYs[1], 2, jumpDeltas[3], 5, jumpYs[3], creditStep},
			{5, jumpYs[2], 2, jumpDeltas[4], 5, jumpYs[0], creditStep},
			{5, jumpYs[3], 2, jumpDeltas[5], 5, jumpYs[1], creditStep},
			{3, jumpDeltas[0], 2, jumpDeltas[6], 5, jumpYs[2], creditStep},
			{3, jumpDeltas[1], 2, jumpDeltas[6], 5, jumpYs[3], creditStep},
			{3, jumpDeltas[2], 2, jumpDeltas[6], 5, jumpYs[0], creditStep},
			{3, jumpDeltas[3], 2, jumpDeltas[6], 5, jumpYs[1], creditStep},
			{3, jumpDeltas[4], 2, jumpDeltas[6], 5, jumpYs[2], creditStep},
			{3, jumpDeltas[5], 2, jumpDeltas[6], 5, jumpYs[3], creditStep},
			{4, jumpDeltas[0], 2, jumpDeltas[6], 3, jumpDeltas[6], creditStep},
			{4, jumpDeltas[1], 2, jumpDeltas[6], 3, jumpDeltas[6], creditStep},
			{4, jumpDeltas[2], 2, jumpDeltas[6], 3, jumpDeltas[6], creditStep},
			{4, jumpDeltas[6], 2, jumpDeltas[6], 3, jumpDeltas[6], 1000},
			{4, jumpDeltas[6], 2, jumpDeltas[6], 3, jumpDeltas[6], 1000},
			{4, jumpDeltas[6], 2, jumpDeltas[6], 3, jumpDeltas[6], 1000}};

	/**
	 * Order matters: initRecordStore makes sure records 1–3 exist before loadRecord reads progress
	 * and high scores, and changeScene(0) comes last so loading starts with the five default
	 * player names in place. An exception while loading the shared images leaves the remaining
	 * ones null.
	 */
	public GamePlay(GameApp app){
		GamePlay.app = app;
		initRecordStore();
		loadSounds();
		try {
			buttonImage = GameApp.loadImage("/button.png");
			buttonBarImage = GameApp.loadImage("/buttonbar.png");
			handImage = GameApp.loadImage("/hand.png");
			arrowImage = GameApp.loadImage("/arrow.png");	
			loadBarImage = GameApp.loadImage("/loadbar.png");
			loadImage = GameApp.loadImage("/load.png");
			bgImage = GameApp.loadImage("/bg.png");
		} catch (Exception e) {}
		highScores = new int[5];
		playerNames = new String[5];
		for (int i = 0; i < 5; i++) {
			playerNames[i] = "PLAYER";
		}
		loadRecord(1);
		loadRecord(3);
		changeScene(0);
	}

	/**
	 * Runs each time setScene enters the stage, including restarts. It reapplies the saved music
	 * setting and requests the boss track on boss levels or the start sound elsewhere.
	 */
	private static void prepareStage(){
		// Levels where level % 5 == 4, and the tutorial level 20, have no time limit. All other
		// levels start with 300 seconds.
		if(level % 5 != 4 && level != 20){
			timeLeft = 300;
		} else {
			timeLeft = 0;
		}
		SoundPlayer.setEnabled(musicChoice);
		if(level % 5 == 4){
			requestSound(1, -1);
		} else {
			requestSound(0, 1);
		}
		revealHidden = false;
		if (!musicOn) {
			showHud = false;
		} else {
			showHud = true;
		}
	}

	/**
	 * One loading step per call: loadNext passes frame = loadedCount - sceneItemCount, so frames
	 * 0–4 run in order after the stage images. Any exception is logged and loading carries on with
	 * the next step.
	 */
	public void loadSceneResource(int index, int frame){
		try {
			switch (frame) {
			case 0:
				// Frame 0 clears the old stage and initialises the new one for the given level.
				app.clearStage();
				app.initStage(index);
				break;
			case 1:
				app.loadStageImages(index);
				// Frees memory and waits 300 ms after the stage images load.
				releasePage(300);
				break;
			case 2:
				app.loadStageData(index);
				break;
			case 3:
				// Frame 3 resets per-stage state: no pause, panel, dialog, result or pending
				// outcome, scores zeroed, and the intro banner parked at x 240 ready to slide in.
				app.setupStage(index);
				paused = false;
				scoreType = 0;
				itemPanelOpen = false;
				enemyCount = 0;
				pendingAction = 0;
				stageStarting = true;
				// Normal levels start the intro at step 3 (dialog check). The tutorial starts at
				// 5, which drawStageIntro treats as the first dialog page to open.
				if(level != 20){
					pendingMenu = 3;
				} else {
					pendingMenu = 5;
				}
				resultShown = false;
				dialogOpen = false;
				bonusScore = 0;
				Sprite.itemScore = 0;
				Sprite.killScore = 0;
				if (stageStarting) {
					slideState = 0;
					slideX = 240;
				}
				if (bombImage == null) {
					bombImage = GameApp.imageCache[5];
				}
				if (altImages[1] == null) {
					altImages[1] = GameApp.loadImagePair("/fire.png", "/fire.plt");
				}
				break;
			case 4:
				// The tutorial places no enemies or items here.
				if (level == 20) {
					break;
				}
				if (LevelData.mapEnemiesDataoffset == null) {
					Sprite.buildOffsets(stageIndex - 1);
				}
				// Layout at o = mapEnemiesDataoffset[level]: data[o] is the number of groups, and
				// group i has its type at o + 2i + 1 and its count at o + 2i + 2. Example: data[o]
				// = 2 spawns data[o+2] sprites of type data[o+1], then data[o+4] of type
				// data[o+3].
				for (int i = 0; i < LevelData.mapEnemiesData[LevelData.mapEnemiesDataoffset[level]]; i++) {
					for (int j = 0; j < LevelData.mapEnemiesData[LevelData.mapEnemiesDataoffset[level] + 2 * (i + 1)]; j++) {
						int cell = LevelData.pickSpawnFreeCell();
						GameApp.spawnArgs[2] = LevelData.mapEnemiesData[LevelData.mapEnemiesDataoffset[level] + 2 * (i + 1) - 1];
						// Types 11 and 14 and above spawn with argument 0; other types get
						// GameApp.randomRange(0, 3).
						GameApp.lastSprite = GameApp.spawnSprite(GameApp.spawnArgs[2] != 11 && GameApp.spawnArgs[2] < 14 ? GameApp.randomRange(0, 3) : 0, 
								false, 0, 0);
						// Types 11 and 9 are not added to enemyCount.
						if(GameApp.spawnArgs[2] != 11 && GameApp.spawnArgs[2] != 9) enemyCount++;
						// A sprite spawned on a cell of type 5 goes on layer 2.
						if(LevelData.getCellType(cell) == 5) GameApp.lastSprite.layer = 2; 
						// Types above 13 ignore the chosen cell and stand at column 9, row 4;
						// other types are placed centred on the chosen cell, two pixels above its
						// bottom.
						if(GameApp.spawnArgs[2] > 13){
							GameApp.lastSprite.screenX = 9 * LevelData.blockSize + (LevelData.blockSize >> 1);
							GameApp.lastSprite.screenY = 4 * LevelData.rowSize + LevelData.rowSize;
						} else {
							GameApp.lastSprite.screenX = (cell % LevelData.mapWidth) * LevelData.blockSize + (LevelData.blockSize >> 1);
							GameApp.lastSprite.screenY = (cell / LevelData.mapWidth) * LevelData.rowSize + LevelData.rowSize - 2;
						}
					}
				}
				// Non-boss levels fill the spawn slots: slot 0 gets a type 12 sprite, slot 1 a
				// type 13 sprite with argument 2, and every other slot a type 13 sprite with
				// Sprite.randomItemSlot().
				if(level % 5 != 4){
					for (int i = 0; i < LevelData.spawnSlots.length; i++) {
						if (i == 0) {
							GameApp.spawnArgs[2] = 12;
							GameApp.lastSprite = GameApp.spawnSprite(1, false, 0, 0);
						} else {
							GameApp.spawnArgs[2] = 13;
							if (i == 1) {
								GameApp.lastSprite = GameApp.spawnSprite(2, false, 0, 0);
							} else {
								GameApp.lastSprite = GameApp.spawnSprite(Sprite.randomItemSlot(), false, 0, 0);
							}
						}
						GameApp.lastSprite.screenX = (LevelData.spawnSlots[i] % LevelData.mapWidth) * LevelData.blockSize + (LevelData.blockSize >> 1);
						GameApp.lastSprite.screenY = (LevelData.spawnSlots[i] / LevelData.mapWidth) * LevelData.rowSize;
					}
				}
				// Levels 10–14 add ten type 6 sprites on cells from LevelData.pickSpawnCell.
				if (level >= 10 && level <= 14) {
					for (int i = 0; i < 10; i++) {
						int cell = LevelData.pickSpawnCell();
						GameApp.spawnArgs[2] = 6;
						GameApp.lastSprite = GameApp.spawnSprite(0, false, 0, 0);
						GameApp.lastSprite.screenX = (cell % LevelData.mapWidth) * LevelData.blockSize + (LevelData.blockSize >> 1);
						GameApp.lastSprite.screenY = (cell / LevelData.mapWidth) * LevelData.rowSize;
					}
				}
				// Levels 15–18 record how many cells collectSpawnCells found as
				// Sprite.teleportCount.
				if (level >= 15 && level <= 18) {
					Sprite.teleportCount = LevelData.collectSpawnCells();
				}
				break;
			default:
				break;
			}
		} catch (Exception e) {
			GameApp.log(new StringBuffer().append("GamePlay loadSceneResource error!  frame: ").append(frame).toString());
			e.printStackTrace();
		}
	}

	/**
	 * Does nothing outside the stage or when GameApp.isPaused is already set, so the menu is not
	 * opened twice.
	 */
	public static void showPauseMenu(){
		if(currentScene != 6 || GameApp.isPaused) return;
		pause();
		openMenu(pauseSeq);
	}
	
	/**
	 * Ends the menu without the scatter animation and restores the stage soft keys (3 left, 2
	 * right).
	 */
	private void closeMenu(){
		seqRunning = false;
		resume();
		softKeyLeft = 3;
		softKeyRight = 2;
	}
	/**
	 * Starts the panel below the screen (panelY 320) with the first item selected and its name
	 * entering from x 240; drawItemPanel slides it up.
	 */
	private void openItemPanel(){
		softKeyLeft = 1;
		softKeyRight = 4;
		itemPanelOpen = true;
		slideState = 0;
		panelY = 320;
		selectedItem = 0;
		itemScroll = 0;
		titleScroll = 240;
		arrowState = 0;
		tickCount = 0;
	}

	/**
	 * Key bits as used here: 1 and 2 move left and right, 4 and 8 move up and down, 16 confirms in
	 * dialogs, and 32 and 64 answer the left and right options (48 is either of 16 and 32). Scenes
	 * 13 and 0 are handled before everything else, and a running menu takes every key, so nothing
	 * below runs while a menu is open.
	 */
	public void handleInput() {
		// Both keys set GameApp.quit; key 32 first asks the platform to open the portal page, and
		// a failed connection only prints the trace.
		if (currentScene == 13) {
			if (GameApp.isKeyPressed(32)) {
				GameApp.quit = true;
				try {
					app.midlet.platformRequest("http://go.games.example/gcomm1/portal/spchannel.do?url=http://portal.games.example/wap/s.do?j=3channel");
				} catch (ConnectionNotFoundException e) {
					e.printStackTrace();
				}
			} else if (GameApp.isKeyPressed(64)) {
				GameApp.quit = true;
			}
			return;
		}
		if (currentScene == 0) {
			// Keys count only at fadeStep 24, while the music question shows; either answer saves
			// record 2 and moves fadeStep to 25, which starts the credits.
			if (fadeStep == 24) {
				if (GameApp.isKeyPressed(32)) {
					musicChoice = true;
					saveRecord(2);
					SoundPlayer.setEnabled(true);
					fadeStep++;
				} else if (GameApp.isKeyPressed(64)) {
					musicChoice = false;
					saveRecord(2);
					SoundPlayer.setEnabled(false);
					fadeStep++;
				}
			}
			return;
		}
		if (seqRunning) {
			handleMenuInput();
			return;
		}
		// In title phase 2 any key opens the intro menu; because phase becomes 3, later keys fall
		// through to the running menu instead.
		if (phase == 2 && GameApp.anyKeyPressed()) {
			openMenu(introSeq);
			phase = 3;
		}
		switch (currentScene) {
		case 3:
			if (GameApp.isKeyDown(4)) {
				MenuScreen.scrollUp();
			} else if (GameApp.isKeyDown(8)) {
				MenuScreen.scrollDown();
			}
			if (GameApp.isKeyPressed(32)) {
				MenuScreen.select();
			}
			if (GameApp.isKeyPressed(64)) {
				MenuScreen.back();
			}
			break;
		case 4:
			if (GameApp.isKeyPressed(64)) {
				MenuScreen.back();
			}
			break;
		case 6:
			// Key 64 opens the pause menu only when no overlay is up and the player is not in
			// state 14; with the panel open it slides the panel out instead.
			if (GameApp.isKeyPressed(64)) {
				//左软键
				if (!itemPanelOpen && !stageStarting && !resultShown 
						&& !dialogOpen && Sprite.player.state != 14) {
					//弹出暂停菜单
					openMenu(pauseSeq);
				} else if (itemPanelOpen) {
					//关闭道具面板
					if (stageStarting) {
						// During the intro, closing just slides the panel out; drawItemPanel then
						// moves pendingMenu to 4 so the banners follow.
						slideState = 2;
						slideX = 240;
					} else {
						slideState = 2;
						softKeyLeft = 3;
						softKeyRight = 2;
						resume();
					}
				}
				return;
			}
			// Left and right step through the 11 items and wrap: 10 goes to 0 and 0 goes to 10.
			if (GameApp.isKeyPressed(2)) {
				if (itemPanelOpen && slideState == 1) {
					//选择下一个道具
					if (selectedItem == itemCounts.length - 1) {
						itemScroll = 0;
					}
					selectedItem = selectedItem == itemCounts.length - 1 ? 0 : selectedItem + 1;
					if (selectedItem >= itemScroll + 12) {
						itemScroll += 6;
					}
					titleScroll = 240;
					arrowState = 0;
				}
				return;
			}
			if (GameApp.isKeyPressed(1)) {
				if (itemPanelOpen && slideState == 1) {
					//选择上一个道具
					if (selectedItem == 0) {
						itemScroll = 0;
					}
					selectedItem = selectedItem == 0 ? itemCounts.length - 1 : selectedItem - 1;
					if (selectedItem < itemScroll) {
						itemScroll -= 6;
					}
					titleScroll = 240;
					arrowState = 0;
				}
				return;
			}
			if (GameApp.isKeyPressed(4)) {
				// The panel has rows of six (items 0–5 and 6–10), so up subtracts 6 and is refused
				// on the first row.
				if (itemPanelOpen && slideState == 1 && selectedItem >= 6) {
					selectedItem -= 6;
					if (selectedItem < itemScroll) {
						itemScroll -= 6;
					}
					titleScroll = 240;
					arrowState = 0;
				}
				return;
			}
			if (GameApp.isKeyPressed(8) && itemPanelOpen) {
				if (slideState == 1 && selectedItem < 6) {
					// Down adds 6 and clamps to the last item: item 5 becomes 11, then 10.
					selectedItem += 6;
					if (selectedItem > 10) {
						selectedItem = 10;
					}
					if (selectedItem >= itemScroll + 12) {
						itemScroll += 6;
					}
					titleScroll = 240;
					arrowState = 0;
				}
				return;
			}
			// Fires, and falls through to item use below the block, only when key 16 or 32 is
			// pressed while the panel is open and fully slid in (slideState 1); every other case
			// is handled inside.
			if (!GameApp.isKeyPressed(16) && !GameApp.isKeyPressed(32) || !itemPanelOpen || slideState != 1) {
				if (GameApp.isKeyPressed(32)) {
					if (!itemPanelOpen && !stageStarting && !resultShown && !dialogOpen && Sprite.player.state != 14) {
						//打开道具面板
						if (level % 5 != 4) {
							pause();
							openItemPanel();
						} else {
							itemPanelOpen = true;
							tickCount = 0;
						}
					} else if (resultShown && resultMode == 1) {
						// Leaving the level card reloads the stage for the current level: after a
						// win it has already been incremented, after a loss it is the same level
						// again.
						if (level < 20) {
							softKeyLeft = 3;
							softKeyRight = 2;
							resume();
							resultShown = false;
							changeScene(6);
						}
					} else if (resultShown && resultMode == 3 && tallyPhase == 0) {
						//开始结算得分
						tallyPhase++;
						bonusAcc = scoreType == 1 ? 0 : timeLeft;
						bonusX = scoreType == 1 ? -50 : 0;
						bonusY = 0;
						tallyAcc = 0;
						tallyStep = 0;
					} else if (resultShown && resultMode == 3 && targetScore == score) {
						// Once score reaches targetScore: with no charges left the game ends;
						// level 20 after a win means level 19 was just cleared, so the ending
						// story (scene 12) follows; otherwise the level card is shown.
						if (Sprite.charges <= 0) {
							endGame();
						} else if (level == 20 && scoreType == 0) {
							resume();
							MenuScreen.navigate(currentScene, 12);
							clearSoftKeys();
							softKeyLeft = 0;
						} else {
							resultMode = 1;
						}
					}
					return;
				}
				if (GameApp.isKeyPressed(16) && dialogOpen) {
					// Key 16 first scrolls a long page; only when the page fits does it advance.
					// Levels 4, 9, 14 and 19 have 4, 3, 2 and 4 pages before the item question
					// (queueTransition(0)); level 0 goes straight to the banners with
					// queueTransition(4).
					if (!isListOverflow()) {
						switch (level) {
						case 0:
							queueTransition(4);
							break;
						case 4:
							if (dialogPage < 3) {
								dialogPage++;
								setDialog(dialogPage);
							} else {
								queueTransition(0);
							}
							break;
						case 9:
							if (dialogPage < 2) {
								dialogPage++;
								setDialog(dialogPage);
							} else {
								queueTransition(0);
							}
							break;
						case 14:
							if (dialogPage < 1) {
								dialogPage++;
								setDialog(dialogPage);
							} else {
								queueTransition(0);
							}
							break;
						case 19:
							if (dialogPage < 3) {
								dialogPage++;
								setDialog(dialogPage);
							} else {
								queueTransition(0);
							}
							break;
						case 20:
							// The tutorial's opening dialog shows page 5, then 6, then 0; closing
							// from any other page resumes play and ends the intro.
							if (dialogPage == 5) {
								dialogPage++;
								setDialog(dialogPage);
							} else if (dialogPage == 6) {
								dialogPage = 0;
								setDialog(dialogPage);
							} else {
								dialogOpen = false;
								resume();
								stageStarting = false;
								if (tutorialStep == 5) {
									tutorialStep = 0;
								}
							}
							break;
						default:
							break;
						}
					} else {
						scrollDialog();
					}
					return;
				}
				// Sprite input gets keys only when no overlay or pause is active and the player
				// exists and is not in state 14.
				if (!itemPanelOpen && !stageStarting && !resultShown && !dialogOpen && !paused 
						&& Sprite.player != null && Sprite.player.state != 14) {
					Sprite.handleInput();
				}
				break;
			}
			//使用选中的道具
			if (itemCounts[selectedItem] > 0) {
				if (!canUnlockItem(selectedItem)) {
					arrowState = 2;
					arrowSize = 8;
					return;
				}
				arrowState = 1;
				arrowSize = 4;
				flyY = 0;
				flySpeed = 12;
				flyX = 8;
				// Each item sets one effect: 0–2 raise an ability up to 6, 3 and 9 switch between
				// canKick and remoteDetonation, 8 adds 60 seconds, and 10 enables piercingBlast
				// and swaps the bomb image in imageCache[5].
				switch (selectedItem) {
				case 0:
					if (powerUps[0] < 6) {
						powerUps[0]++;
					}
					break;
				case 1:
					if (powerUps[1] < 6) {
						powerUps[1]++;
					}
					break;
				case 2:
					if (powerUps[2] < 6) {
						powerUps[2]++;
					}
					break;
				case 3:
					Sprite.remoteDetonation = false;
					Sprite.canKick = true;
					break;
				case 4:
					Sprite.justDodged = true;
					break;
				case 5:
					Sprite.player.isAttacking = true;
					Sprite.player.attackCooldown = 0;
					break;
				case 6:
					Sprite.flashing = true;
					Sprite.portal.attackCooldown = 0;
					break;
				case 7:
					Sprite.player.flying = true;
					break;
				case 8:
					timeLeft = timeLeft + 60;
					break;
				case 9:
					Sprite.remoteDetonation = true;
					Sprite.canKick = false;
					break;
				case 10:
					Sprite.piercingBlast = true;
					GameApp.imageCache[5] = altImages[1];
					break;
				default:
					break;
				}
				// The count drops only after the effect has been applied.
				itemCounts[selectedItem]--;
			}
			return;
		case 7:
			// Mode 1 shows the table; key 64 returns to the title intro menu.
			if (MenuScreen.mode == 1) {
				if (GameApp.isKeyPressed(64)) {
					resume();
					clearSoftKeys();
					changeScene(2);
					phase = 3;
					MenuScreen.cachedText = null;
				}
				break;
			} else if (MenuScreen.mode == 0) {
				// Up and down cycle the letter at the cursor through A–Z with a space between Z
				// and A: up from 'A' gives ' ' and up from ' ' gives 'Z'. Left and right move the
				// cursor and wrap within 0–5.
				if (GameApp.isKeyPressed(4)) {
					//上一个字母
					nameChars[MenuScreen.charCursor] = nameChars[MenuScreen.charCursor] > 'A' ? (char) (nameChars[MenuScreen.charCursor] - 1) 
							: nameChars[MenuScreen.charCursor] == ' ' ? 'Z' : ' ';
				} else if (GameApp.isKeyPressed(8)) {
					//下一个字母
					nameChars[MenuScreen.charCursor] = nameChars[MenuScreen.charCursor] < 'Z' && nameChars[MenuScreen.charCursor] != ' ' ? (char) (nameChars[MenuScreen.charCursor] + 1) 
							: nameChars[MenuScreen.charCursor] == ' ' ? 'A' : ' ';
				} else if (GameApp.isKeyPressed(1)) {
					//光标左移
					MenuScreen.charCursor = MenuScreen.charCursor > 0 ? MenuScreen.charCursor - 1 : 5;
				} else if (GameApp.isKeyPressed(2)) {
					//光标右移
					MenuScreen.charCursor = MenuScreen.charCursor < 5 ? MenuScreen.charCursor + 1 : 0;
				}
				// The new score was already written to slot 4 by endGame; the name goes to the
				// same slot and menuCursor 4 follows that entry through sortScores, so the table
				// can highlight it after sorting.
				if (GameApp.isKeyPressed(32) || GameApp.isKeyPressed(16)) {
					//确认姓名并写入排行榜
					String playerName = String.valueOf(nameChars);
					playerNames[4] = playerName;
					MenuScreen.menuCursor = 4;
					sortScores(0, 4, highScores);
					MenuScreen.mode = 1;
					MenuScreen.navigate(currentScene, 7);
					clearSoftKeys();
					softKeyRight = 4;
					saveRecord(3);
				}
				break;
			}
			break;
		case 10:
			if (GameApp.isKeyPressed(32)){
				openMenu(tutorialSeq);
			}
			break;
		case 12:
			if (GameApp.isKeyPressed(32)) {
				endGame();
			}
			break;
		default:
			break;
		}
	}

	/**
	 * Hides the dialog and starts intro step state at slide-in from x 240; drawStageIntro
	 * continues from pendingMenu.
	 */
	private void queueTransition(int state){
		dialogOpen = false;
		pendingMenu = state;
		slideState = 0;
		slideX = 240;
	}

	/**
	 * Returns false when the item's effect is already at its limit or active, so it is not spent
	 * for nothing: abilities at 6, kick, dodge, flight, remote detonation or piercing already on,
	 * or the time item on an untimed boss level. Items 5 and 6 are always allowed.
	 */
	private boolean canUnlockItem(int index) {
		switch (index) {
		case 0:
		case 1:
		case 2:
			if (powerUps[index] == 6) {
				return false;
			}
			break;
		case 3:
			if (Sprite.canKick) {
				return false;
			}
			break;
		case 4:
			if (Sprite.justDodged) {
				return false;
			}
			break;
		case 7:
			if (Sprite.player.flying) {
				return false;
			}
			break;
		case 8:
			//boss关没有时间限制
			if (level % 5 == 4) {
				return false;
			}
			break;
		case 9:
			if (Sprite.remoteDetonation) {
				return false;
			}
			break;
		case 10:
			if (Sprite.piercingBlast) {
				return false;
			}
			break;
		default:
			break;
		}
		return true;
	}

	/**
	 * Default name shown for editing when a new high score is entered.
	 */
	private void resetNameChars(){
		nameChars[0] = 'P';
		nameChars[1] = 'L';
		nameChars[2] = 'A';
		nameChars[3] = 'Y';
		nameChars[4] = 'E';
		nameChars[5] = 'R';
	}

	/**
	 * A score above the lowest high score takes slot 4 and opens name entry on scene 7; otherwise
	 * the game returns to the title intro menu. Either way progress is reset to abilities 1, three
	 * charges and zero score, and saved to record 1.
	 */
	private void endGame(){
		if (score > highScores[4]) {
			highScores[4] = score;
			resetNameChars();
			MenuScreen.mode = 0;
			MenuScreen.charCursor = 0;
			MenuScreen.blinkTick = 0;
			MenuScreen.navigate(currentScene, 7);
			clearSoftKeys();
			softKeyLeft = 0;
		} else {
			resume();
			clearSoftKeys();
			changeScene(2);
			phase = 3;
		}
		for (int i = 0; i < powerUps.length; i++) {
			powerUps[i] = 1;
		}
		Sprite.charges = 3;
		score = targetScore = 0;
		saveRecord(1);
	}

	/**
	 * Enters a scene directly without loading, resetting frameCounter and loadedCount. The title
	 * reopens the menu for its phase and the stage runs prepareStage. Clearing the keys last keeps
	 * the press that caused the change from acting in the new scene.
	 */
	public static void setScene(int sceneId) {
		currentScene = (byte) sceneId;
		frameCounter = 0;
		loadedCount = 0;
		switch (sceneId) {
		case 0:
			sceneStartTime = System.currentTimeMillis();
			break;
		case 2:
			if (phase == 1) {
				openMenu(musicSeq);
				break;
			}
			if (phase == 3) {
				openMenu(introSeq);
			}
			break;
		case 6:
			prepareStage();
			clearSoftKeys();
			softKeyRight = 2;
			softKeyLeft = 3;
			break;
		default:
			break;
		}
		GameApp.clearKeys();
	}

	/**
	 * Always passes through loading scene 1. Leaving a different scene frees its images. Reloading
	 * the stage from the stage clears it but keeps its images, so loadedCount is set past them and
	 * only the five build steps run (13 becomes the first step, 18 the end).
	 */
	public void changeScene(int sceneId){
		previousScene = currentScene;
		sceneArg = sceneId;
		sceneItemCount = countSceneItems(sceneId);
		setScene(1);
		if(previousScene != sceneId){
			releaseScene(previousScene);
		} else if(sceneId == 6){
			app.clearStage();
			loadedCount = resourcePaths[6].length;
		}
		clearSoftKeys();
	}

	/**
	 * Returns the image count of the target row and sets totalLoadItems, with 5 extra steps for
	 * the stage (13 + 5 = 18). A same-scene target other than the stage returns 0, so nothing is
	 * reloaded; an out-of-range id also returns 0.
	 */
	private static int countSceneItems(int sceneId){
		if(sceneId >= 0 && sceneId < resourcePaths.length){
			if(sceneId == previousScene && sceneId != 6) return 0;
			int count = resourcePaths[sceneId].length;
			loadExtra = 0;
			if (sceneId == 6) {
				loadExtra = 5;
			}
			totalLoadItems = count + loadExtra;
			return count;
		}
		return 0;
	}

	/**
	 * Draws a 22-segment bar (head, 20 middles, mirrored tail, 8 px each from x 32) with nine 16
	 * px cells 17 px apart. Progress scaled to 0–240 lights 1, 3, 7 or 9 cells: with 18 items and
	 * 9 loaded, 9 * 240 / 18 = 120, which lights 3.
	 */
	private void drawLoading(){
		if (totalLoadItems <= 0) {
			return;
		}
		graphics.setColor(30371);
		graphics.fillRect(0, 0, 240, 320);
		graphics.drawImage(bgImage, 240, 320, Graphics.BOTTOM | Graphics.RIGHT);
		int i;
		int segmaent = 22;
		//进度条
		for (i = 0; i < segmaent; i++) {
			if (i == 0) {//头段
				Draw.drawRegion(32 + i * 8, 144, 8, 32, 0, 0, loadBarImage, graphics);
			} else if (i == segmaent - 1) {//尾段
				Draw.drawRegionTransformed(32 + i * 8, 144, 8, 32, 0, 0, loadBarImage, graphics, 1);
			} else {//中间段
				Draw.drawRegion(32 + i * 8, 144, 8, 32, 8, 0, loadBarImage, graphics);
			}
		}
		//进度条下的文字
		for (i = 0; i < 4; i++) {
			if (i == 0) {
				Draw.drawRegion(64, 148 + loadBarImage.getHeight(), 53, 15, 0, 0, loadImage, graphics);
			} else {
				Draw.drawRegion(117 + (i - 1) * 5, 148 + loadBarImage.getHeight(), 5, 15, 53, 0, loadImage, graphics);
			}
		}
		int animationSegmaent = 9;
		for (i = 0; i < animationSegmaent; i++) {
			Draw.drawRegion(32 + 17 * i + 8,152, 16, 16, 16, 0, loadBarImage, graphics);
		}
		int saveLoadedCount = loadedCount * 240 / totalLoadItems;
		int charge;
		if (saveLoadedCount < 64) {
			charge = 1;
		} else if (saveLoadedCount < 128) {
			charge = 3;
		} else if (saveLoadedCount < 192) {
			charge = 7;
		} else {
			charge = 9;
		}
		for (i = 0; i < charge; i++) {
			Draw.drawRegion(32 + 17 * i + 8, 152, 16, 16, 16, 16, loadBarImage, graphics);
		}
	}

	/**
	 * The fan switches palette every 15 frames in a 45-frame cycle. In phases 0 and 1 the fan and
	 * images are covered by the plain background; phase 2 blinks the prompt 8 frames in 16; phase
	 * 3 with the intro menu darkens every second row.
	 */
	private void drawTitle(){
		//闪屏背景，三组颜色交替
		if (frameCounter % 45 < 15) {
			for (int i = 0; i < 15; i++) {
				Draw.fillTriangle(graphics, i < 8 ? colorPalettes[0][i] : colorPalettes[0][6 - (i - 8) % 7], fanCenter[0], 
						fanCenter[1], pointCoords[i * 2], pointCoords[i * 2 + 1], pointCoords[(i + 1) * 2], pointCoords[(i + 1) * 2 + 1]);
			}
		} else if (frameCounter % 45 < 30) {
			for (int i = 0; i < 15; i++) {
				Draw.fillTriangle(graphics, i < 8 ? colorPalettes[1][i] : colorPalettes[1][6 - (i - 8) % 7], fanCenter[0], 
						fanCenter[1], pointCoords[i * 2], pointCoords[i * 2 + 1], pointCoords[(i + 1) * 2], pointCoords[(i + 1) * 2 + 1]);
			}
		} else if (frameCounter % 45 < 45) {
			for (int i = 0; i < 15; i++) {
				Draw.fillTriangle(graphics, i < 8 ? colorPalettes[2][i] : colorPalettes[2][6 - (i - 8) % 7], fanCenter[0], 
						fanCenter[1], pointCoords[i * 2], pointCoords[i * 2 + 1], pointCoords[(i + 1) * 2], pointCoords[(i + 1) * 2 + 1]);
			}
		}
		Draw.drawImage(sprites[0], 120, 160, 
				Graphics.VCENTER | Graphics.HCENTER, graphics);
		Draw.drawImage(sprites[2], 100, 55, 
				Graphics.VCENTER | Graphics.HCENTER, graphics);
		if(phase < 2){
			Draw.clear(graphics, 30371);
			graphics.drawImage(bgImage, 240, 320, Graphics.BOTTOM | Graphics.RIGHT);
		}
		if (phase == 2 && frameCounter % 16 < 8) {
			Draw.drawText(Draw.getText(94), graphics, 120, 290, 30975, 17);
		}
		if (phase == 3 && currentSeq == introSeq) {
			graphics.setColor(0);
			for (int i = 0; i < 320; i = i + 2) {
				graphics.drawLine(0, i, 239, i);//画黑色分隔线
			}
		}
	}

	private void drawHud(){
		// With barWidth 150 the top bar needs 150/14+1 = 11 tiles, each 14 px wide. The three ability
		// icons are spaced 150/3 = 50 px apart.
		int tiles = barWidth / 14 + 1;
		int interval = barWidth / 3;
		int i;
		//顶栏背景
		for (i = 0; i < tiles; i++) {
			Draw.drawRegion(48 + 14 * i, 0, 14, 26, 
					48, 0, sprites[4], graphics);
		}
		//3种能力图标及等级
		for (i = 0; i < 3; i++) {
			// Icons sit 1 px from the top with 16 px blocks and 3 px otherwise; a level of 6 draws
			// a 14 px region at x 70 of the digit strip instead of a digit.
			Draw.drawRegion(48 + i * interval + 5, LevelData.blockSize == 16 ? 1 : 3, 
					LevelData.blockSize, LevelData.rowSize, 
					gridCells[i][0] * LevelData.blockSize, gridCells[i][1] * LevelData.rowSize, GameApp.imageCache[13], 
					graphics);
			if (powerUps[i] < 6) {
				Draw.drawNumber(powerUps[i], 48 + i * interval + 5 + LevelData.blockSize + 2, (LevelData.blockSize == 16 ? 1 : 3) + LevelData.rowSize - 7, 
						7, 0, 10, sprites[6], graphics);
			} else {
				Draw.drawRegion(48 + i * interval + 5 + LevelData.blockSize + 2, (LevelData.blockSize == 16 ? 1 : 3) + LevelData.rowSize - 7, 
						14, 7, 
						70, 0, sprites[6], graphics);
			}
		}
		//顶栏两端
		Draw.drawRegion(0, 0, 47, 26, 
				0, 0, sprites[4], graphics);
		Draw.drawRegion(199, 0, 41, 26, 
				62, 0, sprites[4], graphics);
		Draw.drawRegion(47, 0, 1, 26, 
				47, 0, sprites[4], graphics);
		Draw.drawRegion(198, 0, 1, 26, 
				47, 0, sprites[4], graphics);
		//命数
		Draw.drawNumber(Sprite.charges, 27, 5, 7, 
				0, 10, sprites[6], graphics);
		//得分
		Draw.drawNumber(bonusScore, 203, 16, 5, 
				1, 9, sprites[8], graphics);
		//剩余时间，不足60秒时闪烁
		if ((tutorial || resultShown || timeLeft >= 60 || level % 5 == 4 || frameCounter % 20 >= 10)) {
			//秒数不足10时补0
			if (timeLeft % 60 >= 0 && timeLeft % 60 < 10) {
				// Example: timeLeft 125 is 2 min 5 s; seconds draw as 0 at x 217 and 5 at x 231,
				// minutes as 0 at x 203 and 2 at x 210.
				Draw.drawNumber(0, 217, 3, 7, 
						0, 10, sprites[9], graphics);
				Draw.drawNumber(timeLeft % 60, 231, 3, 7, 
						0, 9, sprites[9], graphics);
			} else if (timeLeft % 60 >= 10) {
				Draw.drawNumber(timeLeft % 60, 217, 3, 7, 
						0, 10, sprites[9], graphics);
			}
			//分钟数不足10时补0
			if (timeLeft / 60 >= 0 && timeLeft / 60 < 10) {
				Draw.drawNumber(0, 203, 3, 7, 
						0, 9, sprites[9], graphics);
				Draw.drawNumber(timeLeft / 60, 210, 3, 7, 
						0, 9, sprites[9], graphics);
			} else if (timeLeft / 60 >= 10) {
				Draw.drawNumber(timeLeft / 60, 203, 3, 7, 
						0, 9, sprites[9], graphics);
			}
		}
	}

	/**
	 * One item per update call: images while loadedCount is below sceneItemCount, then stage
	 * steps. The check comes before the increment, so setScene runs on the call that sees
	 * loadedCount == totalLoadItems; for the stage that call also passes step 5, which does
	 * nothing.
	 */
	private void loadNext(){
		//先读取场景图片，再分步加载关卡资源
		if (loadedCount < sceneItemCount) {
			sprites[loadedCount] = GameApp.loadImage(resourcePaths[sceneArg][loadedCount]);
			spriteWidths[loadedCount] = (short) sprites[loadedCount].getWidth();
			spriteHeights[loadedCount] = (short) sprites[loadedCount].getHeight();
		} else if(sceneItemCount < totalLoadItems){
			loadSceneResource(level, loadedCount - sceneItemCount);
		}
		if(loadedCount >= totalLoadItems){
			setScene(sceneArg);
		}
		loadedCount++;
	}

	/**
	 * Only the stage has extra resources to release; every scene's sprite slots are cleared, then
	 * releasePage runs the garbage collector and waits 500 ms.
	 */
	private void releaseScene(int freeSceneID){
		switch (freeSceneID) {
		case 6:
			app.releaseStage();
			break;
		default:
			break;
		}
		//清除图片内容
		for (int i = 0; i < 20; i++) {
			sprites[i] = null;
		}
		releasePage(500);
	}

	/**
	 * fadeStep advances once per paint, not per update. At 24 it stops and shows the music
	 * question, which handleInput answers. The credits then draw one script row per paint; after
	 * the last row the strings are loaded and the title opens in phase 2.
	 */
	private void drawLogo(){
		if(fadeStep < 25){
			graphics.setClip(0, 0, 240, 320);
			graphics.setColor(0);//填充黑色
			graphics.fillRect(0, 0, 240, 320);
			graphics.drawImage(sprites[7], (240 - sprites[7].getWidth()) >> 1, 
					160 - sprites[7].getHeight() - 10, 
					Graphics.TOP | Graphics.LEFT);
			graphics.drawImage(sprites[2], (240 - sprites[7].getWidth()) >> 1, 160, 
					Graphics.TOP | Graphics.LEFT);
			if (fadeStep == 24) {
				graphics.setFont(GameApp.font);
				graphics.setColor(0xffffff);
				int offsetY = 320 - 2 * GameApp.fontHeight - 15;
				graphics.drawString("是否开启音乐", (240 - GameApp.font.stringWidth("是否开启音乐")) >> 1, offsetY, 
						Graphics.TOP | Graphics.LEFT);
				offsetY = offsetY + (GameApp.fontHeight + 5);
				graphics.setColor(12176845);
				graphics.drawLine(0, offsetY, 240, offsetY);
				graphics.setColor(362688);
				graphics.drawLine(0, offsetY + 1, 240, offsetY + 1);
				graphics.setColor(1130591);
				graphics.drawLine(0, offsetY + 2, 240, offsetY + 2);
				graphics.setColor(729651);
				graphics.drawLine(0, offsetY + 3, 240, offsetY + 3);
				drawSoftKeyButtons("是", "否");
			} else {
				fadeStep++;
			}
		} else {
			drawCredits(graphics);
			creditIndex++;
			if (creditIndex >= creditScript.length) {
				Draw.loadStrings("/font.bin");
				musicOn = true;
				phase = 2;
				changeScene(2);
			}
		}
	}

	/**
	 * Every map element is offset by bannerPos minus the selected node, so that node lands on
	 * bannerPos: with selectedSlot 0, node (40, 49) is drawn at (176, 130); the big map also moves
	 * down 34 px.
	 */
	private void drawMap(){
		Draw.clear(graphics, 0x0);
		Draw.drawImage(sprites[0], bannerPos[0] - pathOffsets[selectedSlot * 2], 34 + bannerPos[1] - pathOffsets[selectedSlot * 2 + 1], 
				Graphics.TOP | Graphics.LEFT, graphics);
		//路径上的点
		for (int i = 0; i < pathPoints.length; i = i + 2) {
			Draw.drawRegion(pathPoints[i] + bannerPos[0] - pathOffsets[selectedSlot * 2], 
					pathPoints[i + 1] + bannerPos[1] - pathOffsets[selectedSlot * 2 + 1], 
					10, 4, 
					10, 10, sprites[1], graphics);
		}
		//关卡节点
		for (int i = 0; i < pathOffsets.length; i = i + 2) {
			Draw.drawRegion(pathOffsets[i] + bannerPos[0] - pathOffsets[selectedSlot * 2], 
					pathOffsets[i + 1] + bannerPos[1] - pathOffsets[selectedSlot * 2 + 1], 
					10, 10, 
					10, 0, sprites[1], graphics);
		}
		//已开放的路径
		for (int i = 0; i < maxLevel * 3 * 2; i = i + 2) {
			// Unlocked dots: three per cleared gap, maxLevel * 3 pairs.
			Draw.drawRegion(pathPoints[i] + bannerPos[0] - pathOffsets[selectedSlot * 2], 
					pathPoints[i + 1] + bannerPos[1] - pathOffsets[selectedSlot * 2 + 1], 
					10, 4, 
					0, 10, sprites[1], graphics);
		}
		//已开放的关卡节点
		for (int i = 0; i < maxLevel * 2 + 1; i = i + 2) {
			// Nodes 0 to maxLevel are unlocked; the selected one blinks 5 frames in 10 at
			// bannerPos.
			if (i == selectedSlot * 2) {
				//当前关卡闪烁
				if (blinkTick % 10 < 5) {
					Draw.drawRegion(bannerPos[0], bannerPos[1], 
							10, 10, 
							0, 0, sprites[1], graphics);
				}
			} else {
				Draw.drawRegion(pathOffsets[i] + bannerPos[0] - pathOffsets[selectedSlot * 2], 
						pathOffsets[i + 1] + bannerPos[1] - pathOffsets[selectedSlot * 2 + 1], 
						10, 10, 0, 
						0, sprites[1], graphics);
			}
		}
		// Black masks over the left list panel and top band hide the map there; the border lines
		// are drawn on top.
		Draw.fillRect(graphics, 0, 0, 0, 
				bannerSize[0], 320);
		Draw.fillRect(graphics, 0, 0, 0, 
				240, 34 + bannerSize[1]);
		//边框线条
		Draw.drawLine(graphics, 25224, 7, 25 - halfLineOffset, 
				240, 25 - halfLineOffset);
		// Each border is a dark line at x 7 with a light line one pixel inside; the list frame's
		// top-right corner is cut by a 15 px diagonal.
		Draw.drawLine(graphics, 7196662, 8, 25 - halfLineOffset + 1, 
				240, 25 - halfLineOffset + 1);
		Draw.drawLine(graphics, 25224, 7, 310, 
				240, 310);
		Draw.drawLine(graphics, 7196662, 8, 309, 
				240, 309);
		Draw.drawLine(graphics, 25224, 7, 25 - halfLineOffset, 
				7, listCenterY - (listHeight >> 1));
		Draw.drawLine(graphics, 7196662, 8, 25 - halfLineOffset + 1, 
				8, listCenterY - (listHeight >> 1) - 1);
		Draw.drawLine(graphics, 25224, 7, 310, 
				7, listCenterY - (listHeight >> 1) + listHeight);
		Draw.drawLine(graphics, 7196662, 8, 309, 
				8, listCenterY - (listHeight >> 1) + listHeight + 1);
		Draw.drawLine(graphics, 25224, 7, listCenterY - (listHeight >> 1), 
				bannerSize[0] - 4 - 15, listCenterY - (listHeight >> 1));
		Draw.drawLine(graphics, 7196662, 8, listCenterY - (listHeight >> 1) - 1, 
				bannerSize[0] - 3 - 15, listCenterY - (listHeight >> 1) - 1);	
		Draw.drawLine(graphics, 25224, 7, listCenterY - (listHeight >> 1) + listHeight,
				bannerSize[0] - 4, listCenterY - (listHeight >> 1) + listHeight);	
		Draw.drawLine(graphics, 7196662, 8, listCenterY - (listHeight >> 1) + listHeight + 1,
				bannerSize[0] - 3, listCenterY - (listHeight >> 1) + listHeight + 1);	

		Draw.drawLine(graphics, 25224, bannerSize[0] - 4, listCenterY - (listHeight >> 1) + listHeight,
				bannerSize[0] - 4, listCenterY - (listHeight >> 1) + 15);	
		Draw.drawLine(graphics, 7196662, bannerSize[0] - 3, listCenterY - (listHeight >> 1) + listHeight + 1,
				bannerSize[0] - 3, listCenterY - (listHeight >> 1) - 1 + 15);	
		Draw.drawLine(graphics, 25224, bannerSize[0] - 4 - 15, listCenterY - (listHeight >> 1),
				bannerSize[0] - 4, listCenterY - (listHeight >> 1) + 15);	
		Draw.drawLine(graphics, 7196662, bannerSize[0] - 3 - 15, listCenterY - (listHeight >> 1) - 1,
				bannerSize[0] - 3, listCenterY - (listHeight >> 1) - 1 + 15);	
	}

	/**
	 * Scene 13 returns early, so it gets neither the menu overlay nor the image soft keys.
	 */
	public void paint() {
		switch (currentScene) {
		case 0:
			drawLogo();
			break;
		case 1:
			// Loading toward the logo scene shows a white screen instead of the bar.
			if (sceneArg == 0) {
				Draw.clear(graphics, 16777215);
			} else {
				//加载进度条
				drawLoading();
			}
			break;
		case 2:
			drawTitle();
			break;
		case 3:
			MenuScreen.drawHelp(graphics);
			break;
		case 4:
			MenuScreen.drawAbout(graphics);
			break;
		case 5:
			MenuScreen.drawInfo(graphics);
			break;
		case 6:
			// Stage overlays draw in order: world, HUD, stars while attacking, item panel, intro,
			// results, dialog; later ones cover earlier ones.
			app.beginStageDraw();
			app.stageView.draw(graphics);
			app.endStageDraw();
			drawHud();
			if(Sprite.player.isAttacking){
				drawStars(graphics, LevelData.viewX, LevelData.viewY);
			}
			if (itemPanelOpen) {
				drawItemPanel();
			}
			if (stageStarting) {
				drawStageIntro();
			}
			if (resultShown) {
				drawRoundResult();
			}
			if (dialogOpen) {
				drawDialog();
			}
			break;
		case 7:
			MenuScreen.drawHighScores(graphics);
			break;
		case 10:
			if (currentSeq != tutorialSeq) {
				MenuScreen.drawStory(graphics);
			} else {
				graphics.setColor(30371);
				graphics.fillRect(0, 0, 240, 320);
				graphics.drawImage(bgImage, 240, 320, Graphics.BOTTOM | Graphics.RIGHT);
			}
			// When the story text has scrolled near the top, the tutorial question opens; openMenu
			// ignores repeat calls while it runs.
			if (MenuScreen.drawY < 26 && currentSeq != tutorialSeq) {
				openMenu(tutorialSeq);
			}
			break;
		case 11:
			drawMap();
			break;
		case 12:
			MenuScreen.drawStory(graphics);
			// The ending story ends the game when its text reaches the top.
			if (MenuScreen.drawY < 26 && currentScene == 12) {
				endGame();
			}
			break;
		case 13:
			graphics.setFont(GameApp.font);
			graphics.setColor(0x000000);
			graphics.fillRect(0, 0, 240, 320);
			graphics.setColor(0xffffff);//白色
			graphics.drawString("更多精彩游戏", 
					(240 - GameApp.font.stringWidth("更多精彩游戏")) >> 1,
					30, Graphics.TOP | Graphics.LEFT);
			graphics.drawString("尽在游戏频道",
					(240 - GameApp.font.stringWidth("尽在游戏频道")) >> 1,
					30 + 20, Graphics.TOP | Graphics.LEFT);
			graphics.drawString("wap.games.example",
					(240 - GameApp.font.stringWidth("wap.games.example")) >> 1,
					30 + 40, Graphics.TOP | Graphics.LEFT);
			drawSoftKeyLabels("确定", "退出");
			return;
		default:
			break;
		}
		if (seqRunning) {
			drawMenu();
		}
		drawSoftKeys();
	}

	/**
	 * Picks text by level and page and the portrait frame in menuOffset; pages without text leave
	 * it empty. The text is wrapped to 119 px, and the dialog restarts with its first line at y
	 * 244, the top of the three-line window.
	 */
	public void setDialog(int item) {
		dialogPage = item;
		menuGap = 8;
		menuStep = 7;
		String txt = "";
		switch (level) {
		case 0:
			switch (dialogPage) {
			case 0:
				menuOffset = 0;
				txt = Draw.getText(56);
				break;
			default:
				break;
			}
			break;
		case 4:
			switch (dialogPage) {
			case 0:
				menuOffset = 0;
				txt = Draw.getText(57);
				break;
			case 1:
				menuOffset = 3;
				txt = Draw.getText(58);
				break;
			case 2:
				menuOffset = 0;
				txt = Draw.getText(59);
				break;
			case 3:
				menuOffset = 3;
				txt = Draw.getText(60);
				break;
			default:
				break;
			}
			break;
		case 9:
			switch (dialogPage) {
			case 0:
				menuOffset = 0;
				txt = Draw.getText(62);
				break;
			case 1:
				menuOffset = 1;
				txt = Draw.getText(63);
				break;
			case 2:
				menuOffset = 0;
				txt = Draw.getText(64);
				break;
			default:
				break;
			}
			break;
		case 14:
			switch (dialogPage) {
			case 0:
				menuOffset = 2;
				txt = Draw.getText(65);
				break;
			case 1:
				menuOffset = 0;
				txt = Draw.getText(66);
				break;
			default:
				break;
			}
			break;
		case 19:
			switch (dialogPage) {
			case 0:
				menuOffset = 4;
				txt = Draw.getText(67);
				break;
			case 1:
				menuOffset = 0;
				txt = Draw.getText(68);
				break;
			case 2:
				menuOffset = 4;
				txt = Draw.getText(69);
				break;
			case 3:
				menuOffset = 0;
				txt = Draw.getText(70);
				break;
			default:
				break;
			}
			break;
		case 20:
			switch (dialogPage) {
			case 0:
				menuOffset = 0;
				txt = Draw.getText(72);
				break;
			case 1:
				txt = Draw.getText(73);
				break;
			case 2:
				txt = Draw.getText(74);
				break;
			case 3:
				txt = Draw.getText(75);
				break;
			case 4:
				txt = Draw.getText(76);
				break;
			case 5:
				txt = Draw.getText(95);
				break;
			case 6:
				txt = Draw.getText(96);
				break;
			default:
				break;
			}
			break;
		default:
			break;
		}
		Draw.wrapText(txt, GameApp.font, 119);
		listCount = Draw.sectorCount;
		listY = 244;
	}

	/**
	 * Pauses the game on every frame the dialog shows. The frame is 9 by 4 tiles at (25, 238) with
	 * a 50x44 portrait; text is clipped to three lines from y 244, and only lines that overlap
	 * that window are drawn.
	 */
	public void drawDialog() {
		pause();
		drawFrame(25, 238, 9, 4);
		Draw.drawRegion(30, 252, 50, 44, 
				50 * menuOffset, 0, sprites[7], graphics);
		graphics.setFont(GameApp.font);
		listDrawY = listY;
		graphics.setClip(0, 244, 240, lineHeight * 3);
		for (int i = 0; i < listCount; i++) {
			if (listDrawY + lineHeight >= 244 
					&& listDrawY <= 244 + lineHeight * 3) {
				Draw.drawWrappedLine(i, graphics, 80,
						listDrawY, 0, 20);
				listDrawY = listDrawY + lineHeight;
			} else {
				listDrawY = listDrawY + lineHeight;
			}
		}
	}

	/**
	 * True while text runs below the third line. Example with five lines of height h at listY 244:
	 * 244 + 5h > 244 + 3h, so it overflows.
	 */
	public static boolean isListOverflow() {
		return listY + listCount * lineHeight > 244 + lineHeight * 3;
	}
	/**
	 * Moves up three lines; once the rest fits, the last line is aligned with the window bottom.
	 * Five lines: 244 - 3h then becomes 244 + 3h - 5h = 244 - 2h.
	 */
	public void scrollDialog() {
		listY = listY - lineHeight * 3;
		if (!isListOverflow()) {
			listY = listY + 10 == 244 ? 244 : 
				244 + lineHeight * 3 - listCount * lineHeight;
		}
	}

	/**
	 * Setting pendingMenu to -1 stops drawStageIntro from reopening the dialog every frame.
	 */
	private void openDialog(int item){
		tutorialStep = item;
		pendingMenu = -1;
		dialogOpen = true;
		setDialog(item);
	}

	/**
	 * Runs every stage frame during the intro. The tutorial only opens its dialog. Otherwise
	 * pendingMenu steps through item question, panel, dialog and four banners, each sliding in,
	 * holding and sliding out, and step 8 resumes play.
	 */
	public void drawStageIntro() {
		if (tutorial) {
			if (pendingMenu != -1) {
				openDialog(pendingMenu);
			}
			return;
		}
		switch (pendingMenu) {
			case 0:
				pause();
				openMenu(itemSeq);
				break;
			case 1:
				openItemPanel();
				pendingMenu++;
				break;
			case 3:
				if (dialogOpen) {
					break;
				}
				// Only levels 0, 4, 9, 14 and 19 have dialogs; the others go straight to the
				// banners.
				if (level == 0 || level == 4 || level == 9 || level == 14 || level == 19) {
					dialogOpen = true;
					setDialog(0);
				} else {
					pendingMenu = 4;
				}
				break;
			case 4:
				pause();
				// Steps 4, 5 and 6 draw the three equal-width frames of sprites[0] from right to
				// left, and step 7 draws sprites[2].
				Draw.drawRegion(slideX, 160 - (spriteHeights[0] >> 1), 
						spriteWidths[0] / 3, spriteHeights[0], 
						spriteWidths[0] / 3 * 2, 0, sprites[0], graphics);
				break;
			case 5:
				Draw.drawRegion(slideX, 160 - (spriteHeights[0] >> 1), 
						spriteWidths[0] / 3, spriteHeights[0], 
						spriteWidths[0] / 3, 0, sprites[0], graphics);
				break;
			case 6:
				Draw.drawRegion(slideX, 160 - (spriteHeights[0] >> 1), 
						spriteWidths[0] / 3, spriteHeights[0], 
						0, 0, sprites[0], graphics);
				break;
			case 7:
				Draw.drawRegion(slideX, 160 - (spriteHeights[2] >> 1), 
						spriteWidths[2], spriteHeights[2], 
						0, 0, sprites[2], graphics);
				break;
			case 8:
				softKeyLeft = 3;
				softKeyRight = 2;
				resume();
				stageStarting = false;
				break;
			default:
				break;
		}
		// Banners move 45 px per frame to stop centred at 120 minus half the banner width.
		// Example: a 90 px frame stops at 75 (240, 195, 150, 105, 75). It holds until frameTimer
		// passes 200 and then slides out past the left edge.
		if (!itemPanelOpen && !seqRunning) {
			if (slideState == 0) {
				slideX = slideX - 45;
				if (slideX < 120 - (pendingMenu == 7 ? spriteWidths[2] >> 1 : spriteWidths[0] / 6)) {
					slideX = 120 - (pendingMenu == 7 ? spriteWidths[2] >> 1 : spriteWidths[0] / 6);
				}
				if (slideX == 120 - (pendingMenu == 7 ? spriteWidths[2] >> 1 : spriteWidths[0] / 6)) {
					slideState = 1;
					frameTimer = 0;
				}
			} else if (slideState == 2) {
				slideX = slideX - 45;
				if (slideX < -(pendingMenu == 7 ? spriteWidths[2] >> 1 : spriteWidths[0] / 6)) {
					// Moving off screen advances steps 4–7 to the next banner; step 8 then resumes
					// play.
					if (pendingMenu < 8 && pendingMenu > 3) {
						pendingMenu++;
					}
					slideX = 240;
					slideState = 0;
				}
			} else if (slideState == 1 && frameTimer > 200) {
				slideState = 2;
			}
		}
		frameTimer = (int) (frameTimer + GameApp.frameTime);
		frameTimer = (int) (frameTimer + (GameApp.extraTime > 0L ? GameApp.extraTime : 0L));
	}
	
	/**
	 * Tiles are 21x19: the corner (0,0), top edge (21,0), side (0,19) and centre (21,19) of
	 * sprites[11], with transformed copies for the right and bottom edges. Example: 9 by 4 tiles
	 * cover 189x76 px.
	 */
	private void drawFrame(int x, int y, int width, int height) {
		for (int i = 0; i < height; i++) {
			for (int j = 0; j < width; j++) {
				if (i == 0) {
					//顶行
					if (j == 0) {
						Draw.drawRegion(x, y, 21, 19, 
								0, 0, sprites[11], graphics);
					} else if (j == width - 1) {
						Draw.drawRegionTransformed(x + j * 21, y, 21, 19, 
								0, 0, sprites[11], graphics, 1);
					} else {
						Draw.drawRegion(x + j * 21, y, 21, 19, 
								21, 0, sprites[11], graphics);
					}
				} else if (i == height - 1) {
					//底行
					if (j == 0) {
						Draw.drawRegionTransformed(x, y + 19 * i, 21, 19, 
								0, 0, sprites[11], graphics, 2);
					} else if (j == width - 1) {
						Draw.drawRegionTransformed(x + j * 21, y + 19 * i, 21, 19, 
								0, 0, sprites[11], graphics, 4);
					} else {
						Draw.drawRegionTransformed(x + j * 21, y + 19 * i, 21, 19, 
								21, 0, sprites[11], graphics, 2);
					}
				} else {
					//中间行
					if (j == 0) {
						Draw.drawRegion(x, y + 19 * i, 21, 19, 
								0, 19, sprites[11], graphics);
					} else if (j == width - 1) {
						Draw.drawRegionTransformed(x + j * 21, y + 19 * i, 21, 19, 
								0, 19, sprites[11], graphics, 1);
					} else {
						Draw.drawRegion(x + j * 21, y + 19 * i, 21, 19, 
								21, 19, sprites[11], graphics);
					}
				}
			}
		}
	}
		
	/**
	 * Result banners slide in at 30 px per frame, hold for 600, and slide out. After the win or
	 * lose banner the screen switches to the tally (mode 3) with the left soft key only.
	 */
	public void drawRoundResult() {
		switch (resultMode) {
			case 0:
				pause();
				Draw.drawRegion(slideX, 160 - (spriteHeights[1] >> 1), 
						spriteWidths[1], spriteHeights[1], 
						0, 0, sprites[1], graphics);
				break;
			case 1:
				pause();
				clearSoftKeys();
				softKeyLeft = 0;
				Draw.clear(graphics, 0x000000);
				Draw.drawText(Draw.getText(19 + level), graphics, 120,
						134 - halfLine * 2, 0xffffff, 17);
				Draw.drawRegion(120 - (spriteWidths[10] >> 1) - 10, 134, 
						spriteWidths[10], spriteHeights[10], 
						0, 0, sprites[10], graphics);
				Draw.drawNumber(Sprite.charges, 120 + (spriteWidths[10] >> 1) - 10, 139, 
						7, 0, 10, sprites[6], graphics);
				break;
			case 2:
				pause();
				Draw.drawRegion(slideX, 160 - (spriteHeights[3] >> 1), 
						spriteWidths[3], spriteHeights[3], 
						0, 0, sprites[3], graphics);
				break;
			case 3:
				drawFrame(30, 53, 9, 11);
				Draw.drawOutlinedText(scoreTitle, graphics, 120, 64, 
						0, -1, 17);
				int offsetY;
				switch (tallyPhase) {
					// Once kills, items, time and penalty are all drained, phase 1 moves on to
					// phase 2.
					case 1:
						if (Sprite.killScore == 0 && Sprite.itemScore == 0 
								&& bonusAcc == 0 && bonusX == 0) {
							tallyPhase++;
						}
						break;
					default:
						break;
				}
				// The last row, the cumulative score, is set one extra line lower.
				for (int j = 0; j < scoreLabels.length; j++) {
					offsetY = j == scoreLabels.length - 1 ? j + 2 : j + 1;
					Draw.drawOutlinedText(scoreLabels[j], graphics, 100, 68 + halfLine * offsetY, 
							0, -1, 17);
					String rightString = "";
					switch (j) {
						case 0: //杀敌得分
							switch(tallyPhase){
								case 0:
									rightString = new StringBuffer().append(rightString).append(Sprite.killScore).toString();
									break;
								case 1:
								case 2:
									// Each frame moves up to 5 points from each category into
									// tallyAcc. Example: kills 7 and time 3: the first frame moves
									// 5 + 3 and shows a round total of 8, the second moves 2 for
									// 10, and the third moves on to phase 2.
									if(Sprite.killScore > 0){
										if(Sprite.killScore >= 5){
											tallyStep = 5;
										} else {
											tallyStep = Sprite.killScore;
										}
										Sprite.killScore -= tallyStep;
										tallyAcc += tallyStep;
										tallyStep = 0;
									}
									rightString = new StringBuffer().append(rightString).append(Sprite.killScore).toString();
									break;
								default:
									break;
							}
							break;
						case 1: //道具得分
							switch(tallyPhase){
								case 0:
									rightString = new StringBuffer().append(rightString).append(Sprite.itemScore).toString();
									break;
								case 1:
								case 2:
									if(Sprite.itemScore > 0){
										if(Sprite.itemScore >= 5){
											tallyStep = 5;
										} else {
											tallyStep = Sprite.itemScore;
										}
										Sprite.itemScore -= tallyStep;
										tallyAcc += tallyStep;
										tallyStep = 0;
									}
									rightString = new StringBuffer().append(rightString).append(Sprite.itemScore).toString();
									break;
								default:
									break;
							}
							break;
						case 2: //时间得分
							switch(tallyPhase){
								case 0:
									rightString = new StringBuffer().append(rightString).append(scoreType == 1 ? 0 : timeLeft).toString();
									break;
								case 1:
								case 2:
									if(bonusAcc > 0){
										if(bonusAcc >= 5){
											tallyStep = 5;
										} else {
											tallyStep = bonusAcc;
										}
										bonusAcc -= tallyStep;
										tallyAcc += tallyStep;
										tallyStep = 0;
									}
									rightString = new StringBuffer().append(rightString).append(bonusAcc).toString();
									break;
								default:
									break;
							}
							break;
						case 3: //死亡扣分
							switch(tallyPhase){
								case 0:
									rightString = new StringBuffer().append(rightString).append(scoreType == 1 ? -50 : 0).toString();
									break;
								case 1:
								case 2:
									// The -50 penalty is paid 5 per frame, taking 5 from tallyAcc
									// each time.
									if(bonusX < 0){
										bonusX += 5;
										tallyAcc -= 5;
									}
									rightString = new StringBuffer().append(rightString).append(bonusX).toString();
									break;
								default:
									break;
							}
							break;
						case 4: //本关得分
							switch(tallyPhase){
								case 0:
									rightString = new StringBuffer().append(rightString).append(bonusY).toString();
									break;
								case 1:
									// Phase 1 adds everything collected this frame to the
									// displayed round total.
									if(bonusY != roundScore){
										bonusY += tallyAcc;
										tallyAcc = 0;
									}
									rightString = new StringBuffer().append(rightString).append(bonusY).toString();
									break;
								case 2:
									// Phase 2 moves the round total toward 0 by up to 10 per frame
									// and hands the amount to the cumulative row: a total of 10
									// becomes 0 and score rises by 10; a negative total lowers
									// score.
									if(bonusY != 0){
										if(bonusY < 0){
											if(bonusY <= -10){
												tallyStep = 10;
											} else {
												tallyStep = -bonusY;
											}
										} else {
											if(bonusY >= 10){
												tallyStep = -10;
											} else {
												tallyStep = -bonusY;
											}
										}
										bonusY += tallyStep;
										tallyAcc = -tallyStep;
										tallyStep = 0;
									}
									rightString = new StringBuffer().append(rightString).append(bonusY).toString();
									break;
								default:
									break;
							}
							break;
						case 5: //累计得分
							switch(tallyPhase){
								case 0:
								case 1:
									rightString = new StringBuffer().append(rightString).append(score).toString();
									break;
								case 2:
									if (targetScore != score) {
										score += tallyAcc;
										tallyAcc = 0;
									}
									rightString = new StringBuffer().append(rightString).append(score).toString();
									break;
								default:
									break;
							}
							break;
						default:
							break;
					}
					Draw.drawOutlinedText(rightString, graphics, 160, 68 + halfLine * offsetY, 
							0, -1, 20);
				}
				break;
			default:
				break;
		}
		if (!itemPanelOpen && !seqRunning) {
			if (slideState == 0) {
				slideX = slideX - 30;
				if (slideX < 120 - (spriteWidths[2] >> 1)) {
					slideX = 120 - (spriteWidths[2] >> 1);
				}
				if (slideX == 120 - (spriteWidths[2] >> 1)) {
					slideState = 1;
					if (resultMode != 3) {
						frameTimer = 0;
					}
				}
			} else if (slideState == 2) {
				slideX = slideX - 30;
				if (slideX < -(spriteWidths[2] >> 1)) {
					// Only the win and lose banners lead to the tally.
					if (resultMode == 0 || resultMode == 2) {
						resultMode = 3;
						frameTimer = 0;
						tallyPhase = 0;
						clearSoftKeys();
						softKeyLeft = 0;
					}
					slideX = 240;
					slideState = 0;
				}
			} else if (slideState == 1 && frameTimer > 600) {
				slideState = 2;
			}
		}
		frameTimer = (int) (frameTimer + GameApp.frameTime);
		frameTimer = (int) (frameTimer + (GameApp.extraTime > 0L ? GameApp.extraTime : 0L));
	}
	/** 绘制道具面板 */
	public void drawItemPanel() {
		int offsetY;
		// Boss levels only show a notice for eight frames, then close the panel.
		if (level % 5 == 4 && !stageStarting) {
			int width = GameApp.font.stringWidth(Draw.getText(93)) + 6;
			Draw.fillRect(graphics, 47086, 
					120 - (width >> 1), 160, width, GameApp.fontHeight + 6);
			Draw.fillRect(graphics, 30121, 
					120 - (width >> 1) + 1, 160 + 1, width - 2, GameApp.fontHeight + 6 - 2);
			Draw.fillRect(graphics, 16225308, 
					120 - (width >> 1) + 2, 160 + 2, width - 4, GameApp.fontHeight + 6 - 4);
			Draw.drawText(Draw.getText(93), graphics, 120, 160 + 3, 
					0, 17);
			tickCount++;
			if (tickCount == 8) {
				itemPanelOpen = false;
			}
			return;
		}
		Draw.fillRect(graphics, 47086, 0, panelY, 
				240, 40);
		Draw.fillRect(graphics, 30121, 0 + 1, panelY + 1, 
				240 - 2, 40 - 2);
		Draw.fillRect(graphics, 16225308, 0 + 2, panelY + 2, 
				240 - 4, 40 - 4);
		Draw.fillRect(graphics, 47086, 0, panelY + 40, 
				240, GameApp.fontHeight + 6);
		Draw.fillRect(graphics, 30121, 0 + 1, panelY + 40 + 1, 
				240 - 2, GameApp.fontHeight + 6 - 2);
		Draw.fillRect(graphics, 16225308, 0 + 2, panelY + 40 + 2, 
				240 - 4, GameApp.fontHeight + 6 - 4);
		itemIndex = itemScroll;
		// Two rows of six cells 40 px apart from x 3; the second row is rowSize + 7 lower with 12
		// px rows and rowSize + 1 lower otherwise. Drawing records each cell's hitBox for the
		// cursor.
		for (int k = 0; k < 2; k++) {
			for (int i = 0; i < 6 && itemIndex < 11; i++) {
				offsetY = i * 240;
				Draw.drawRegion(3 + offsetY / 6, panelY + 3 + k * (LevelData.rowSize + (LevelData.rowSize == 12 ? 7 : 1)), 
						LevelData.blockSize, LevelData.rowSize, 
						gridCells[itemIndex][0] * LevelData.blockSize, gridCells[itemIndex][1] * LevelData.rowSize, GameApp.imageCache[13], 
						graphics);
				Draw.drawNumber(itemCounts[itemIndex], 3 + offsetY / 6 + LevelData.blockSize + 2, panelY + 3 + k * (LevelData.rowSize + (LevelData.rowSize == 12 ? 7 : 1)) + LevelData.rowSize - 7, 
						7, 0, 10, sprites[6], graphics);
				hitBoxes[itemIndex * 2] = 3 + offsetY / 6 - 1;
				hitBoxes[itemIndex * 2 + 1] = panelY + 3 + k * (LevelData.rowSize + (LevelData.rowSize == 12 ? 7 : 1)) - 1;
				itemIndex++;
			}
		}
		titleWidth = GameApp.font.stringWidth(Draw.getText(81 + selectedItem));
		graphics.setClip(0 + 2, panelY + 40 + 2, 240 - 4, GameApp.fontHeight + 6 - 4);
		Draw.drawText(Draw.getText(81 + selectedItem), graphics, 0 + 2 + titleScroll, panelY + 40 + 2 + 1, 
				0, 20);
		graphics.setClip(0, 0, 240, 320);
		graphics.setColor(255 << 16);
		if (arrowState == 1) {
			//使用道具后图标飞出的动画
			graphics.drawRect(hitBoxes[selectedItem * 2] - arrowSize, hitBoxes[selectedItem * 2 + 1] - arrowSize, 
					LevelData.blockSize + (arrowSize + 1) * 2, LevelData.rowSize + (arrowSize + 1) * 2);
			Draw.drawRegion(hitBoxes[selectedItem * 2] + flyX, hitBoxes[selectedItem * 2 + 1] + flyY, 
					LevelData.blockSize, LevelData.rowSize, 
					gridCells[selectedItem][0] * LevelData.blockSize, gridCells[selectedItem][1] * LevelData.rowSize, GameApp.imageCache[13], 
					graphics);
			// The used icon falls faster each frame (flyY 12, 28, 48, with speed +4) and drifts
			// right 8 px, while the frame shrinks from 4 to -6, which ends the animation after 10
			// frames.
			flyY = flyY + flySpeed;
			flySpeed = flySpeed + 4;
			flyX = flyX + 8;
			arrowSize--;
			if (arrowSize == -6) {
				arrowState = 0;
			}
		} else if (arrowState == 0) {
			if (tickCount % 20 < 10) {
				graphics.setColor(255 << 16);
				graphics.drawRect(hitBoxes[selectedItem * 2], hitBoxes[selectedItem * 2 + 1], 
						LevelData.blockSize + 2, LevelData.rowSize + 2);
				graphics.drawRect(hitBoxes[selectedItem * 2] + 1, hitBoxes[selectedItem * 2 + 1] + 1, 
						LevelData.blockSize, LevelData.rowSize);
			} else {
				graphics.setColor(255 << 16);
				graphics.drawRect(hitBoxes[selectedItem * 2], hitBoxes[selectedItem * 2 + 1], 
						LevelData.blockSize + 2, LevelData.rowSize + 2);
				graphics.setColor(9421855);
				graphics.drawRect(hitBoxes[selectedItem * 2] + 1, hitBoxes[selectedItem * 2 + 1] + 1, 
						LevelData.blockSize, LevelData.rowSize);
			}
		} else if (arrowState == 2) {
			//道具不能使用时的提示
			int width;
			// The time item has its own refusal text.
			if(selectedItem == 8){
				width = GameApp.font.stringWidth(Draw.getText(97)) + 6;
			} else {
				width = GameApp.font.stringWidth(Draw.getText(92)) + 6;
			}
			Draw.fillRect(graphics, 47086, 
					120 - (width >> 1), panelY - 30, 
					width, GameApp.fontHeight + 6);
			Draw.fillRect(graphics, 30121, 
					120 - (width >> 1) + 1, panelY - 30 + 1, 
					width - 2, GameApp.fontHeight + 6 - 2);
			Draw.fillRect(graphics, 16225308, 
					120 - (width >> 1) + 2, panelY - 30 + 2, 
					width - 4, GameApp.fontHeight + 6 - 4);
			if(selectedItem == 8){
				Draw.drawText(Draw.getText(97), graphics, 120, panelY - 30 + 3, 
						0, 17);
			} else {
				Draw.drawText(Draw.getText(92), graphics, 120, panelY - 30 + 3, 
						0, 17);
			}
			arrowSize--;
			if (arrowSize == 0) {
				arrowState = 0;
			}
		}
		if (titleWidth > 240 - 4) {
			titleScroll = titleScroll - 2;
			if (titleScroll < -titleWidth) {
				titleScroll = 240;
			}
		} else {
			titleScroll = 0;
		}
		// The panel moves 20 px per frame, five frames each way between 320 and 220. Closing
		// during the intro sends the intro to the banners.
		if (slideState == 0) {
			panelY = panelY - 20;
			if (panelY == 220) {
				slideState = 1;
			}
		} else if (slideState == 2) {
			panelY = panelY + 20;
			if (panelY == 320) {
				itemPanelOpen = false;
				if (stageStarting) {
					pendingMenu = 4;
					slideState = 0;
				}
			}
		}
		tickCount++;
	}

	/**
	 * Idempotent; clearing keys keeps the press that paused from reaching the menu.
	 */
	public static void pause(){
		if(GameApp.isPaused) return;
		GameApp.isPaused = true;
		GameApp.clearKeys();
	}

	public static void resume(){
		if(!GameApp.isPaused) return;
		GameApp.isPaused = false;
	}

	/**
	 * The queued sound plays first. While paused, everything else is frozen (including
	 * frameCounter), except that on a bare stage the pause menu is forced open; openMenu ignores
	 * the call if the menu already runs. Menus animate from paint, so they keep moving while
	 * update is frozen.
	 */
	public void update(){
		flushSoundRequest();
		if (GameApp.isPaused && currentSeq != moreGameSeq && currentSeq != restartSeq 
				&& currentSeq != optionSeq && currentSeq != itemSeq 
				&& currentSeq != exitSeq) {
			if (currentScene == 6 && !itemPanelOpen && !stageStarting && !resultShown 
					&& !dialogOpen) {
				openMenu(pauseSeq);
			}
			return;
		}
		switch (currentScene) {
			case 1:
				//加载资源
				loadNext();
				break;
			case 2:
				switch (phase) {
					case 0:
						// The music question opens once the title has shown for more than five
						// frames.
						if (frameCounter > 5) {
							openMenu(musicSeq);
							phase = 1;
						}
						frameCounter++;
						cooldownA--;
						cooldownB--;
						return;
					default:
						frameCounter++;
						cooldownA--;
						cooldownB--;
						return;
				}
			case 6:
				// The timer counts only on timed levels while nothing is paused.
				frameTimer = (int) (frameTimer + GameApp.frameTime);
				frameTimer = (int) (frameTimer + (GameApp.extraTime > 0L ? GameApp.extraTime : 0L));
				if (!GameApp.isPaused && level % 5 != 4 && level != 20 && !paused && frameTimer > 1000) {
					frameTimer = 0;
					timeLeft--;
				}
				// At exactly 60 seconds the timer steps at once to 59 and requests the warning
				// sound, so the sound is requested only once.
				if(timeLeft == 60){
					timeLeft--;
					requestSound(5, -1);
				}
				// Running out of time costs a charge and is handled as a loss; once resultShown is
				// set this does not repeat.
				if (!resultShown && timeLeft == 0 && level % 5 != 4 && level != 20) {
					pendingAction = 1;
					Sprite.charges--;
				}
				// A loss resets abilities, scores the round with the penalty and shows the lose
				// banner; progress is saved only while charges remain.
				if (pendingAction == 1) {
					itemPanelOpen = false;
					pendingAction = 0;
					requestSound(2, 1);
					for (int i = 0; i < powerUps.length; i++) {
						powerUps[i] = 1;
					}
					resultMode = 0;
					slideState = 0;
					slideX = 240;
					computeRoundScore(-1);
					resultShown = true;
					if(Sprite.charges > 0){
						saveRecord(1);
					}
					break;
				} else if (pendingAction == 2) {
					// Winning the tutorial goes straight back to the map, with no result screen.
					if (tutorial) {
						changeScene(11);
						tutorial = false;
						musicOn = true;
						saveRecord(1);
						break;
					}
					itemPanelOpen = false;
					pendingAction = 0;
					requestSound(4, 1);
					resultMode = 2;
					slideState = 0;
					slideX = 240;
					computeRoundScore(0);
					resultShown = true;
					// Incrementing before saving means the saved progress and a later continue
					// both start the next level.
					level++;
					// maxLevel only records normal levels below 20. The tutorial never unlocks
					// anything on the map.
					if(level > maxLevel && level < 20){
						maxLevel = level;
					}
					saveRecord(1);
					break;
				}
				break;
			case 11:
				// Opened every map frame; only the first call lays out the list.
				openMenu(levelSeq);
				break;
			default:
				break;
		}
		frameCounter++;
		cooldownA--;
		cooldownB--;
	}

	/**
	 * A win adds the remaining time: bonusScore 120 and 80 s give 200. A loss (bonus -1) drops the
	 * time and subtracts 50, so 120 gives 70. targetScore is where the tally will leave score.
	 */
	private void computeRoundScore(int bonus){
		roundScore = bonusScore + (bonus < 0 ? 0 : timeLeft) + bonus * 50;
		targetScore = score + roundScore;
		if (bonus < 0) {
			scoreType = 1;
		} else {
			scoreType = 0;
		}
	}

	/**
	 * Requests the background track for the current scene again and reapplies the music setting.
	 */
	public static void restoreMusic(){
		SoundPlayer.setEnabled(musicChoice);
		if (currentScene == 2) {
			requestSound(3, -1);
		} else 	if (currentScene == 6) {
			if(level % 5 == 4){
				requestSound(1, -1);
			} else if(level % 5 != 4 && level != 20 && timeLeft < 60){
				requestSound(5, -1);
			}
		}
	}

	public static void clearSoftKeys(){
		softKeyLeft = -1;
		softKeyRight = -1;
	}

	/**
	 * The left key's bar and label are drawn from buttonImage; the right key uses a mirrored bar.
	 */
	private static void drawSoftKeys(){
		// During tutorial dialog 3 the left soft key blinks every 2 frames.
		if (!tutorial || tutorial && tutorialStep != 3 || tutorial && tutorialStep == 3 && frameCounter % 4 < 2) {
			if(softKeyLeft != -1){
				//左软键底条
				Draw.drawImage(buttonBarImage, 0, 320 - 19, 20,
						graphics);
				//左软键
				Draw.drawRegion(2, 320 - 16, 25, 13, 
						0, 13 * softKeyLeft, buttonImage, graphics);
			}
		}
		if(softKeyRight != -1){
			Draw.drawRegionTransformed(240 - 33, 320 - 19, 33, 19, 
					0, 0, buttonBarImage, graphics, 1);
			Draw.drawRegion(240 - 28, 320 - 15, 25, 13, 
					0, 13 * softKeyRight, buttonImage, graphics);
		}
	}

	/**
	 * arrowImage holds two 9x9 cells: x 9 points down and x 0 points right; transforms give up and
	 * left.
	 */
	public static void drawArrowUp(int x, int y){
		Draw.drawRegionTransformed(x, y, 9, 9, 
				9, 0, arrowImage, graphics, 2);
	}

	public static void drawArrowDown(int x, int y){
		Draw.drawRegion(x, y, 9, 9, 
				9, 0, arrowImage, graphics);
	}

	public static void drawArrowLeft(int x, int y){
		Draw.drawRegionTransformed(x, y, 9, 9, 
				0, 0, arrowImage, graphics, 1);
	}

	public static void drawArrowRight(int x, int y){
		Draw.drawRegion(x, y, 9, 9, 
				0, 0, arrowImage, graphics);
	}

	/**
	 * Calling again for the running sequence does nothing, so per-frame callers do not restart the
	 * animation.
	 */
	public static void openMenu(byte[] sequence){
		if (seqRunning && sequence == currentSeq) {
			return;
		}
		if (!GameApp.menuVisible) {
			GameApp.menuVisible = true;
		}
		GameApp.clearKeys();
		// Clears the disabled bit on every entry, so each open starts with all items enabled.
		for (int i = 0; i < sequence.length; i++) {
			sequence[i] = (byte) (sequence[i] & ~0x80);
		}
		selectedSlot = 0;
		if(sequence == introSeq){
			requestSound(3, -1);
			softKeyLeft = 0;
			phase = 3;
		} else if(sequence == pauseSeq){
			softKeyLeft = 0;
			softKeyRight = 4;
		} else if (sequence == optionSeq) {
			if (currentScene == 2) {
				requestSound(3, -1);
			} else if (currentScene == 6) {
				if(level % 5 == 4){
					requestSound(1, -1);
				} else if(level % 5 != 4 && level != 20 && timeLeft < 60){
					requestSound(5, -1);
				}
			}
			// optionSeq's single entry shows the current music state: 12 when music is on, 13 when
			// it is off.
			if(musicChoice){
				optionSeq[0] = 12;
			} else {
				optionSeq[0] = 13;
			} 
			softKeyLeft = 0;
			softKeyRight = 4;
		} else if (sequence == restartSeq) {
			softKeyLeft = 0;
			softKeyRight = 4;
		} else if(sequence == musicSeq || sequence == tutorialSeq
					|| sequence == itemSeq){
			clearSoftKeys();
			softKeyLeft = 0;
		} else if (sequence == moreGameSeq || sequence == newGameSeq 
				|| sequence == exitSeq) {
			softKeyLeft = 0;
			softKeyRight = 4;
		} else if (sequence == levelSeq) {
			softKeyLeft = 0;
			softKeyRight = 4;
		}
		if (sequence == pauseSeq) {
			pause();
		}
		if (sequence == musicSeq) {
			selectedSlot = musicChoice ? 0 : 1;
		}
		seqLength = sequence.length;
		// The intro shows 7 rows; other menus show up to 180 / halfLine - 1. With halfLine 14 the
		// level list shows 11 of 20 and starts at 160 - 5 * 14 = 90.
		seqVisible = sequence == introSeq ? 7 : Math.min(180 / halfLine - 1, seqLength);
		listBaseY = sequence == introSeq ? 150 : 160 - (seqVisible >> 1) * halfLine;
		firstVisible = calcFirstVisible();
		int nextY = listBaseY;
		// Even items start left and odd items right, the same distance from the target (-50 and
		// 290 around 120, 150 and 250 around 200, ±50 on the level panel), so both sides arrive
		// together.
		for (int i = 0; i < seqLength; i++) {
			if (sequence == levelSeq) {
				if (i % 2 == 0) {
					seqX[i] = (bannerSize[0] >> 1) - 4 - 50;
				} else {
					seqX[i] = (bannerSize[0] >> 1) - 4 + 50;
				}
			} else if (sequence == introSeq) {
				if (i % 2 == 0) {
					seqX[i] = 150;
				} else {
					seqX[i] = 250;
				}
			} else {
				if (i % 2 == 0) {
					seqX[i] = -50;
				} else {
					seqX[i] = 290;
				}
			}
			seqY[i] = nextY;
			seqVel[i] = 0;
			nextY = nextY + halfLine;
		}
		slideStep = 0;
		seqRunning = true;
		revealHeight = 0;
		// Band height is the rows plus 20 px; the yes/no menus get 10 px more and are raised half
		// a row to make room for the question drawn above the first row.
		listHeight = seqVisible * halfLine + 20;
		listCenterY = listBaseY - halfLineOffset + (listHeight >> 1);
		if(isMenuSequence(sequence)){
			listCenterY = listCenterY - halfLineOffset;
			listHeight = listHeight + 10;
		}
		GamePlay.currentSeq = sequence;
		updateCursorTarget();
		scrollX = 0;
	}
	
	/**
	 * Bit 0x80 marks an item as disabled; the rest of the byte is the text ID.
	 */
	public static byte stripFlag(byte value) {
		return (byte) (value & ~0x80);
	}

	public static boolean isEnabledItem(byte value) {
		return (value & 0x80) == 0;
	}
	
	/**
	 * Puts the hand 29 px left of the centred item text: a 60 px label gives (240 - 60) / 2 - 29 =
	 * 61.
	 */
	public static void updateCursorTarget(){
		nameWidth = GameApp.font.stringWidth(Draw.getText(
				stripFlag(currentSeq[selectedSlot])));
		targetScrollX = ((240 - nameWidth) >> 1) - 21 - 8;
		firstVisible = calcFirstVisible();
	}

	/**
	 * The title and the map fall back to the intro menu; every other scene gets the pause menu.
	 */
	public static void openDefaultMenu(){
		openMenu(currentScene != 2 && currentScene != 11 ? pauseSeq : introSeq);
	}
	
	/**
	 * Centres the window on the selection and clamps it: 20 items, 11 visible, selection 15 gives
	 * 20 - 11 = 9; selection 3 gives 0.
	 */
	private static int calcFirstVisible() {
		return seqVisible >= seqLength ? 0 
				: selectedSlot - (seqVisible >> 1) <= 0 ? 0 
				: selectedSlot + (seqVisible >> 1) >= seqLength ? seqLength - seqVisible 
				: selectedSlot - (seqVisible >> 1);
	}
	
	private void drawMenu(){
		if(currentScene == 1) 
			return;
		graphics.setClip(0, 0, 240, 320);
		// The darkened band and running pixels are drawn for every menu except the intro, level
		// list and pause menus.
		if (currentSeq != introSeq && currentSeq != levelSeq && currentSeq != pauseSeq) {
			graphics.setColor(0x000000);
			int offsetY = listCenterY - (revealHeight >> 1);
			int offsetX = offsetY + revealHeight;
			for (int value = 0; value < revealHeight; value = value + 2) {
				graphics.drawLine(0, offsetY + value, 240, offsetY + value);
			}
			if(revealHeight > 0){
				graphics.setColor(16766548);
				graphics.drawLine(0, offsetY, 240, offsetY);
				graphics.drawLine(0, offsetX, 240, offsetX);
				graphics.setColor(0xffffff);
				graphics.drawLine(lineLeft, offsetY, lineLeft, offsetY);
				graphics.drawLine(lineRight, offsetX, lineRight, offsetX);
				lineLeft = lineLeft + 2;
				lineRight = lineRight - 2;
				if (lineLeft > 240) {//1~240
					lineLeft = 1;
				}
				if (lineRight < 1) {//1~240
					lineRight = 240;
				}
			}
		}
		if (currentSeq == pauseSeq) {
			drawFrame(45, 75, 7, 9);
		}
		int startIndex = calcFirstVisible();
		// Reads the record store on every menu frame to grey out the second intro entry when no
		// progress is saved.
		recordOneSaved = hasRecord(1);
		for (int index = startIndex; index < startIndex + seqVisible; index = index + 1) {
			//选中后选项闪烁
			if (slideStep != 2 || index != selectedSlot || blinkTick % 2 != 0) {
				if (currentSeq == introSeq) {
					cursorOffset = -10;
				} else if (currentSeq == levelSeq) {
					cursorOffset = 8;
				} else {
					cursorOffset = 0;
				}
				if (currentSeq == introSeq) {
					Draw.drawRegion(200 + (index == selectedSlot ? cursorOffset : 0) - (spriteWidths[1] >> 1), 
							seqY[index - startIndex] - 2, 
							spriteWidths[1], spriteHeights[1] >> 1, 
							0, !recordOneSaved && index == 1 ? spriteHeights[1] >> 1 : 0, 
							sprites[1], graphics);
				} else if (currentSeq == levelSeq) {
					Draw.drawRegion((bannerSize[0] >> 1) - 4 + (index == selectedSlot ? cursorOffset : 0) - (spriteWidths[2] >> 1),
							seqY[index - startIndex] - 2,
							spriteWidths[2], spriteHeights[2] >> 1, 
							0, index > maxLevel ? spriteHeights[2] >> 1 : 0, sprites[2], 
							graphics);
					drawArrowUp((bannerSize[0] >> 1) - 8, listCenterY - (listHeight >> 1) - 2);
					drawArrowDown((bannerSize[0] >> 1) - 8, listCenterY - (listHeight >> 1) + listHeight - 9);
				}
				// Colours: grey for disabled items, locked levels and the second intro entry
				// without a save; the pause menu uses its own selected and normal colours; yellow
				// otherwise.
				Draw.drawOutlinedText(Draw.getText(stripFlag(currentSeq[index])),
						graphics, seqX[index] + (index == selectedSlot ? cursorOffset : 0), 
						seqY[index - startIndex], 
						isEnabledItem(currentSeq[index]) 
						? (currentSeq == pauseSeq ? index == selectedSlot ? 12546305 : 7357718 : 
							currentSeq == levelSeq && index > maxLevel || currentSeq == introSeq && !recordOneSaved && index == 1 ? 8947848 : 16773632) 
						: 8947848,
						currentSeq == pauseSeq ? -1 : 2556673, 17);
			}
		}
		blinkTick++;
		// The question above the first row appears only while the menu takes input.
		if(slideStep == 1){
			if(currentSeq == optionSeq){
				Draw.drawOutlinedText(Draw.getText(2), graphics, 120, listBaseY - halfLine, 16773632, 2556673, 17);
			}
			if (currentSeq == musicSeq) {
				Draw.drawOutlinedText(Draw.getText(43), graphics, 120, listBaseY - halfLine, 16773632, 2556673, 17);
			} else if (currentSeq == tutorialSeq) {
				Draw.drawOutlinedText(Draw.getText(39), graphics, 120, listBaseY - halfLine, 16773632, 2556673, 17);
			} else if (currentSeq == moreGameSeq) {
				Draw.drawOutlinedText(Draw.getText(45), graphics, 120, listBaseY - halfLine, 16773632, 16711680, 17);
			} else if (currentSeq == exitSeq) {
				Draw.drawOutlinedText(Draw.getText(80), graphics, 120, listBaseY - halfLine, 16773632, 16711680, 17);
			} else if (currentSeq == newGameSeq) {
				Draw.drawOutlinedText(Draw.getText(44), graphics, 120, listBaseY - halfLine, 16773632, 16711680, 17);
			} else if (currentSeq == levelSeq) {
				Draw.drawRegion(120 - (spriteWidths[2] >> 1), 25 - halfLine, 
						spriteWidths[2], spriteHeights[2] >> 1, 
						0, 0, sprites[2], graphics);
				Draw.drawOutlinedText(Draw.getText(40), graphics, 120, 25 - halfLine + 1, 16773632, 2556673, 17);
			} else if (currentSeq == itemSeq){
				Draw.drawOutlinedText(Draw.getText(77), graphics, 120, listBaseY - halfLine, 16773632, 2556673, 17);
			} else if (currentSeq == restartSeq) {
				Draw.drawOutlinedText(Draw.getText(79), graphics, 120, listBaseY - halfLine, 16773632, 16711680, 17);
			}
		}
		cursorFrame = (cursorFrame + 1) % 2;
		if(slideStep >= 1 && currentSeq != levelSeq){
			Draw.drawRegion(scrollX - cursorFrame - (currentSeq == introSeq ? -60 : 0), seqY[selectedSlot - startIndex] + 1, 19, 15, 
					0, 0, handImage, graphics);
		}
		updateMenu();
	}
	
	/**
	 * Starts a fresh game at level 0 with three charges, no items, abilities at 1 and only level 0
	 * unlocked, and saves it to record 1.
	 */
	private void resetProgress(){
		level = 0;
		Sprite.charges = 3;
		score = targetScore = 0;
		for (int i = 0; i < powerUps.length; i++) {
			powerUps[i] = 1;
		}
		for (int j = 0; j < 11; j++) {
			itemCounts[j] = 0;
		}
		maxLevel = 0;
		saveRecord(1);
	}

	/**
	 * Called from drawMenu, so it runs once per painted frame.
	 */
	private void updateMenu(){
		int j;
		int dst = 0;
		switch(slideStep){
			case 0:
				//选项从两侧滑入
				if (currentSeq == introSeq) {
					j = 200 - seqX[0];
				} else if (currentSeq == levelSeq) {
					j = (bannerSize[0] >> 1) - 4 - seqX[0];
				} else {
					j = 120 - seqX[0];
				}
				// Items move half the remaining distance while more than 4 px remain, then 2 or 1.
				// From -50 to 120: 35, 77, 98, 109, 114, 117, 119, 120; the step ends only when
				// seqX[0] reaches its target.
				int speed = j > 4 ? j >> 1 : j > 2 ? 2 : 1;
				if (seqX[0] != (currentSeq == levelSeq ? (bannerSize[0] >> 1) - 4 : currentSeq == introSeq ? 200 : 120)) {
					for (int i = 0; i < seqLength; i++) {
						if (i % 2 == 0) {
							seqX[i] = seqX[i] + speed;
						} else {
							seqX[i] = seqX[i] - speed;
						}
					}
				} else {
					slideStep++;
				}
				revealHeight = revealHeight + 32;
				revealHeight = revealHeight > listHeight ? listHeight : revealHeight;
				break;
			case 1:
				// The hand eases right by the same halving; when moving left it steps 4 px at a
				// time.
				if (scrollX != targetScrollX) {
					dst = targetScrollX - scrollX;
					j = dst > 4 ? dst >> 1 : dst > 2 ? 2 : 1;
					scrollX = scrollX + j * (dst < 0 ? -4 : 1);
				}
				break;
			case 2:
				//未选中的选项向上下散开，散开后执行选中的动作
				if (selectedSlot - firstVisible > 0) {
					// Rows above the selection fly up and rows below fly down, speeding up 3 px
					// per frame; each row starts only once its outer neighbour is more than 2
					// ahead, which staggers them.
					for (j = selectedSlot - firstVisible - 1; j >= 0; j--) {
						if (j == 0 || j > 0 && seqVel[j] + 2 < seqVel[j - 1]) {
							seqY[j] = seqY[j] - seqVel[j];
							seqVel[j] = seqVel[j] + 3;
						}
					}
				}
				if (selectedSlot - firstVisible < seqLength) {
					for (j = selectedSlot - firstVisible + 1; j < seqLength; j++) {
						if (j == seqLength - 1 || j < seqLength - 1 && seqVel[j] + 2 < seqVel[j + 1]) {
							seqY[j] = seqY[j] + seqVel[j];
							seqVel[j] = seqVel[j] + 3;
						}
					}
				}
				// The action runs when the nearest rows on both sides are past y -60 and 380, or
				// when a side has no rows.
				int tempStart = selectedSlot - firstVisible == 0 ? 0 : selectedSlot - firstVisible - 1;
				int tempEnd = selectedSlot - firstVisible == seqLength - 1 ? seqLength - 1 : selectedSlot - firstVisible + 1;
				int tempValue = selectedSlot - firstVisible > 0 ? -60 : seqY[0];
				int tempLimit = selectedSlot - firstVisible < seqLength - 1 ? 380 : seqY[seqLength - 1];
				if (seqY[tempStart] <= tempValue && seqY[tempEnd] >= tempLimit) {
					seqRunning = false;
					switch (slideAction) {
					case 0: //开始游戏
						// With no saved progress the game starts fresh at once; otherwise the
						// overwrite is confirmed first.
						if (!hasRecord(1)) {
							resetProgress();
							MenuScreen.navigate(currentScene, 10);
							clearSoftKeys();
							softKeyLeft = 0;
							break;
						}
						openMenu(newGameSeq);
						break;
					case 1:
						tutorial = false;
						changeScene(11);
						break;
					case 2:
						openMenu(optionSeq);
						break;
					case 3:
						MenuScreen.mode = 1;
						MenuScreen.menuCursor = -1;
						MenuScreen.blinkTick = 0;
						MenuScreen.navigate(currentScene, 7);
						clearSoftKeys();
						softKeyRight = 4;
						break;
					case 4:
						MenuScreen.navigate(currentScene, 3);
						clearSoftKeys();
						softKeyLeft = 5;
						softKeyRight = 4;
						break;
					case 5:
						MenuScreen.navigate(currentScene, 4);
						clearSoftKeys();
						softKeyRight = 4;
						break;
					case 6:
						openMenu(moreGameSeq);
						break;
					case 7:
						closeMenu();
						break;
					case 10:
						openMenu(exitSeq);
						break;
					case 12:
						optionSeq[0]++;
						musicChoice = false;
						SoundPlayer.setEnabled(musicChoice);
						openMenu(optionSeq);
						saveRecord(2);
						break;
					case 13:
						optionSeq[0]--;
						musicChoice = true;
						SoundPlayer.setEnabled(musicChoice);
						openMenu(optionSeq);
						saveRecord(2);
						break;
					case 19:
					case 20:
					case 21:
					case 22:
					case 23:
					case 24:
					case 25:
					case 26:
					case 27:
					case 28:
					case 29:
					case 30:
					case 31:
					case 32:
					case 33:
					case 34:
					case 35:
					case 36:
					case 37:
					case 38:
						// Item i of the level list is level i.
						level = (byte) selectedSlot;
						changeScene(6);
						musicOn = true;
						break;
					case 43:
						openMenu(musicSeq);
						break;
					case 52:
						if(currentSeq == musicSeq){
							musicChoice = true;
							SoundPlayer.setEnabled(musicChoice);
							phase = 2;
							saveRecord(2);
						} else if(currentSeq == moreGameSeq){
							// Switches straight to scene 13 without loading and returns before the
							// band shrink below.
							currentScene = 13;
							return;
						} else if(currentSeq == itemSeq){
							pendingMenu++;
						} else if(currentSeq == restartSeq){
							loadRecord(1);
							changeScene(6);
							resume();
						} else if(currentSeq == exitSeq){
							loadRecord(1);
							closeMenu();
							changeScene(2);
						} else if(currentSeq == tutorialSeq){
							tutorial = true;
							level = 20;
							changeScene(6);
							musicOn = true;
						} else if(currentSeq == newGameSeq){
							resetProgress();
							MenuScreen.navigate(currentScene, 10);
							clearSoftKeys();
							softKeyLeft = 0;
						}
						break;
					case 53:
						if(currentSeq == musicSeq){
							musicChoice = false;
							SoundPlayer.setEnabled(musicChoice);
							phase = 2;
							saveRecord(2);
						} else if(currentSeq == moreGameSeq){
							clearSoftKeys();
							openDefaultMenu();
						} else if(currentSeq == itemSeq){
							pendingMenu = 4;
							slideX = 240;
							slideState = 0;
						} else if(currentSeq == restartSeq || currentSeq == exitSeq || currentSeq == newGameSeq){
							clearSoftKeys();
							openDefaultMenu();
						} else if(currentSeq == tutorialSeq){
							tutorial = false;
							changeScene(11);
						}
						break;
					case 78:
						openMenu(restartSeq);
						break;
					case 98://更多游戏
						GameApp.quit = true;
						try {
							app.midlet.platformRequest("http://go.games.example/gcomm1/portal/spchannel.do?url=http://portal.games.example/wap/s.do?j=3channel");
						} catch (ConnectionNotFoundException e1) {
							System.out.println("GamePlay.menuLogic() GET_MORE_GAME: connection not found");
						}
						break;
					default:
						break;
					}
				}
				// The band shrinks 32 px per frame during the scatter.
				revealHeight = revealHeight - 32;
				revealHeight = revealHeight < 0 ? 0 : revealHeight;
				break;
			default:
				break;
		}
	}

	/**
	 * Input counts only while items are at rest (step 1). The level list moves within 0 to
	 * maxLevel and wraps at both ends.
	 */
	private void handleMenuInput(){
		if(slideStep != 1)
			return;
		if (GameApp.isKeyPressed(4)) {
			if (currentSeq == levelSeq) {
				selectedSlot = selectedSlot == 0 ? maxLevel : selectedSlot - 1;
			} else {
				selectedSlot = selectedSlot == 0 ? seqLength - 1 : selectedSlot - 1;
			}
			updateCursorTarget();
			softKeyLeft = isEnabledItem(currentSeq[selectedSlot]) ? 0 : -1;
		} else if (GameApp.isKeyPressed(8)) {
			if(currentSeq == levelSeq){
				selectedSlot = selectedSlot == maxLevel ? 0 : selectedSlot + 1;
			} else {
				selectedSlot = selectedSlot == seqLength - 1 ? 0 : selectedSlot + 1;
			}
			updateCursorTarget();
			softKeyLeft = isEnabledItem(currentSeq[selectedSlot]) ? 0 : -1;
		}
		// Confirm needs an enabled item, an unlocked level on the list, and for the intro's second
		// entry a saved game.
		if (GameApp.isKeyPressed(48) && isEnabledItem(currentSeq[selectedSlot]) 
				&& (currentSeq != levelSeq && currentSeq != introSeq
				|| currentSeq == levelSeq && selectedSlot <= maxLevel 
				|| currentSeq == introSeq && !hasRecord(1) && selectedSlot != 1 
				|| currentSeq == introSeq && hasRecord(1))) {
			clearSoftKeys();
			slideStep = 2;
			slideAction = stripFlag(currentSeq[selectedSlot]);
		}
		// Back on yes/no menus returns to the default menu; the music and item questions cannot be
		// backed out of, the lose menu goes to the title, the pause menu resumes through action 7,
		// and the level list returns to the title.
		if (GameApp.isKeyPressed(64)) {
			if (isMenuSequence(currentSeq)) {
				if(currentSeq != musicSeq && currentSeq != itemSeq){
					clearSoftKeys();
					if(currentSeq == loseSeq){
						changeScene(2);
						resume();
					} else {
						openDefaultMenu();
					}
				}
			} else if(currentSeq == pauseSeq){
				clearSoftKeys();
				slideStep = 2;
				slideAction = 7;
			} else if(currentSeq == levelSeq){
				clearSoftKeys();
				changeScene(2);
				phase = 3;
			}
		}
	}

	/**
	 * These are the yes/no-style menus: taller band, a question, and back handled as cancel.
	 */
	public static boolean isMenuSequence(byte[] sequence) {
		return sequence == musicSeq || sequence == tutorialSeq 
				|| sequence == optionSeq	|| sequence == moreGameSeq 
				|| sequence == exitSeq || sequence == newGameSeq 
				|| sequence == loseSeq || sequence == itemSeq || sequence == restartSeq;
	}

	/**
	 * Blocks the calling thread for delay ms after requesting a garbage collection.
	 */
	public static void releasePage(int delay){
		System.gc();
		try {
			Thread.sleep(delay);
		} catch (InterruptedException e) {
			GameApp.log("releasePage  sleep error");
			e.printStackTrace();
		}
	}

	public static void resetSoundRequest(){
		requestFlags = 0;
		requestArg1 = -1;
		requestArg2 = 0;
	}
	
	/**
	 * Bit 2 of requestFlags marks a pending request; a newer call replaces the arguments.
	 */
	public static void requestSound(int arg1, int arg2) {
		requestFlags = requestFlags | 2;
		requestArg1 = arg1;
		requestArg2 = arg2;
	}
	
	/**
	 * Plays the pending request, if any, and clears the flag so it plays once.
	 */
	public static void flushSoundRequest(){
		if((requestFlags & 2) != 0){
			SoundPlayer.play(requestArg1, requestArg2);
		}
		requestFlags = 0;
	}
	
	public static void loadSounds(){
		SoundPlayer.setEnabled(musicChoice);
		if(soundIds == null){
			soundIds = new int[6];
			for (int i = 0; i < 6; i++) {
				soundIds[i] = -1;
			}
		}
		// soundIds[5] < 0 means the sounds are not loaded. releaseSounds resets them to -1 so they
		// can be loaded again.
		if(soundIds[5] < 0){
			soundIds[0] = SoundPlayer.load("begin");
			soundIds[1] = SoundPlayer.load("bosspk");
			soundIds[2] = SoundPlayer.load("lose");
			soundIds[3] = SoundPlayer.load("menu");
			soundIds[4] = SoundPlayer.load("win");
			soundIds[5] = SoundPlayer.load("alert");
		}
	}
	
	/**
	 * Disables sound and releases every handle, setting each to -1 so loadSounds loads them again.
	 */
	public static void releaseSounds(){
		SoundPlayer.setEnabled(false);
		if (soundIds != null) {
			for (int i = 0; i < 6; i++) {
				SoundPlayer.release(soundIds[i]);
				soundIds[i] = -1;
			}
		}
		resetSoundRequest();
	}
	
	public static synchronized void initRecordStore(){
		try {
			RecordStore rs = RecordStore.openRecordStore("bomber", true);
			// A new store gets four empty records so record IDs 1–3 exist for setRecord; hasRecord
			// treats a size of 0 as no data.
			if (rs.getNumRecords() == 0) {//记录1：游戏进度，2：音乐设置，3：排行榜
				for (int index = 0; index < 4; index++) {
					rs.addRecord(null, 0, 0);
				}
			}
			rs.closeRecordStore();
		} catch (Exception localException) {}
	}
	
	/** 判断rms中指定记录是否有数据 */
	public static synchronized boolean hasRecord(int recordId) {
		// Any failure, such as a missing store or record, reports false.
		boolean hasRecord = false;
		try {
			RecordStore rs = RecordStore.openRecordStore("bomber", false);
			if (rs.getRecordSize(recordId) != 0) {
				hasRecord = true;
			}
			rs.closeRecordStore();
		} catch (Exception localException) {}
		return hasRecord;
	}
	
	/** 写记录 */
	public static synchronized void saveRecord(int recordId) {
		try {
			RecordStore rs = RecordStore.openRecordStore("bomber", true);
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			DataOutputStream dos = new DataOutputStream(baos);
			switch (recordId) {
			// Record 1: 3 ability bytes, 11 item ints, charges, maxLevel and targetScore (59
			// bytes). targetScore already includes the round being tallied, and loadRecord reads
			// it back into score.
			case 1:
				for (int i = 0; i < powerUps.length; i++) {
					dos.writeByte(powerUps[i]);
				}
				for (int i = 0; i < itemCounts.length; i++) {
					dos.writeInt(itemCounts[i]);
				}
				dos.writeInt(Sprite.charges);
				dos.writeInt(maxLevel);
				dos.writeInt(targetScore);
				break;
			case 2:
				if(musicChoice == true){
					dos.writeByte(0);
				} else {
					dos.writeByte(1);
				}
				break;
			case 3:
				for (int i = 0; i < highScores.length; i++) {
					dos.writeInt(highScores[i]);
				}
				for (int i = 0; i < playerNames.length; i++) {
					dos.writeUTF(playerNames[i]);
				}
				break;
			default:
				break;
			}
			dos.flush();
			byte[] buffer = baos.toByteArray();
			// Replaces the record's whole contents; exceptions are printed and the record is left
			// unchanged.
			rs.setRecord(recordId, buffer, 0, buffer.length);
			rs.closeRecordStore();
		} catch (Exception localException) {
			System.out.println(new StringBuffer().append("writeRecord has error:").append(localException).toString());
			System.out.println(recordId);
		}
	}
	
	/** 读记录 */
	public static synchronized boolean loadRecord(int recordId) {
		boolean recordExists = false;
		try {
			RecordStore rs = RecordStore.openRecordStore("bomber", false);
			// Fields are read in the same order and types saveRecord writes; an exception midway
			// leaves the earlier fields updated and returns false.
			if (hasRecord(recordId)) {
				byte[] buffer = rs.getRecord(recordId);
				ByteArrayInputStream bais = new ByteArrayInputStream(buffer);
				DataInputStream dis = new DataInputStream(bais);
				switch (recordId) {
				case 1:
					for (int i = 0; i < powerUps.length; i++) {
						powerUps[i] = dis.readByte();
					}
					for (int j = 0; j < itemCounts.length; j++) {
						itemCounts[j] = dis.readInt();
					}
					Sprite.charges = dis.readInt();
					maxLevel = dis.readInt();
					score = dis.readInt();
					break;
				case 2:
					if(dis.readByte() == 0){
						musicChoice = true;
					} else {
						musicChoice = false;
					}
					break;
				case 3:
					for (int i = 0; i < highScores.length; i++){
						highScores[i] = dis.readInt();
					}
					for (int i = 0; i < playerNames.length; i++) {
						playerNames[i] = dis.readUTF();
					}
					break;
				default:
					break;
				}
				recordExists = true;
			} else {
				System.out.println("loadRecord has null!");
				System.out.println(recordId);
			}
			rs.closeRecordStore();
		} catch (Exception localException) {
			System.out.println(new StringBuffer().append("loadRecord has error:").append(localException).toString());
		}
		return recordExists;
	}
	//按分数从高到低快速排序，姓名与光标随之交换
	public void sortScores(int minIndex, int maxIndex, int[] sortedScores) {
		// Descending quicksort with the last entry as pivot; names move with their scores and
		// MenuScreen.menuCursor follows the entry it points at. Example: {900, 500, 300, 200, 400}
		// with cursor 4 ends as {900, 500, 400, 300, 200} with cursor 2.
		if (maxIndex <= minIndex) {
			return;
		}
		int left = minIndex - 1;
		int right = maxIndex;
		int pivot = sortedScores[maxIndex];
		while (true) {
			left = left + 1;
			if (sortedScores[left] > pivot) {
				continue;
			}
			while (true) {
				right = right - 1;
				if (pivot <= sortedScores[right] || right == minIndex) {
					break;
				}
			}
			if (left >= right) {
				break;
			}
			if(MenuScreen.menuCursor == left){
				MenuScreen.menuCursor = right;
			} else if(MenuScreen.menuCursor == right){
				MenuScreen.menuCursor = left;
			}
			app.swap(sortedScores, left, right);
			swap(playerNames, left, right);
		}
		// Placing the pivot at its final index, the cursor follows it if it pointed at either
		// slot.
		if (MenuScreen.menuCursor == left) {
			MenuScreen.menuCursor = maxIndex;
		} else if (MenuScreen.menuCursor == maxIndex) {
			MenuScreen.menuCursor = left;
		}
		app.swap(sortedScores, left, maxIndex);
		swap(playerNames, left, maxIndex);
		sortScores(minIndex, left - 1, sortedScores);
		sortScores(left + 1, maxIndex, sortedScores);
	}
	//交换数组中两个位置的字符串
	public void swap(String[] buffer, int first, int second) {
		String temp = buffer[first];
		buffer[first] = buffer[second];
		buffer[second] = temp;
	}
	
	/**
	 * Scatters six stars around (x, y) with random start frames; flag picks the row of
	 * sprites[12].
	 */
	public static void initStars(int flag, int x, int y) {
		starsActive = true;
		beamTick = 0;
		beamRow = flag;
		for (int i = 0; i < 6; i++) {
			starAlpha[i] = GameApp.randomRange(0, 5);
			starX[i] = x + GameApp.randomRange(-10, 10);
			starY[i] = y + GameApp.randomRange(-15, 10);
			starW[i] = 10 + GameApp.randomRange(-5, 5);
			starH[i] = 10 + GameApp.randomRange(-6, 0);
		}
	}

	/**
	 * Restarts one star at frame 0 near the given point with a new size offset.
	 */
	private void resetStar(int star, int x, int y){
		starAlpha[star] = 0;
		starX[star] = x + GameApp.randomRange(-10, 10);
		starY[star] = y + GameApp.randomRange(-15, 10);
		starW[star] = 10 + GameApp.randomRange(-5, 5);
		starH[star] = 10 + GameApp.randomRange(-8, 0);
	}

	/** 绘制角色周围的星星并推进动画 */
	private void drawStars(Graphics g, int dx, int dy) {
		// Each star is a pair of 7x7 sprites, the second offset by its width and height, drawn in
		// world space minus the view offset. Frames advance only while the game is not paused, and
		// a star past frame 5 respawns around the player.
		if(!starsActive || Sprite.player == null){
			return;
		}
		for (int i = 0; i < 6; i++) {
			Draw.drawRegion(starX[i] - dx, starY[i] - dy, 7, 7, 
					starAlpha[i] * 7, beamRow * 7, sprites[12], g);
			Draw.drawRegion(starX[i] + starW[i] - dx, starY[i] + starH[i] - dy, 7, 7, 
					starAlpha[i] * 7, beamRow * 7, sprites[12], g);
			if (!GameApp.isPaused) {
				starAlpha[i]++;
				if(starAlpha[i] >= 6){
					//播放完毕后在角色位置重新生成
					resetStar(i, Sprite.player.screenX, Sprite.player.screenY);
				}
			}
		}
		if (!GameApp.isPaused) {
			beamTick++;
			if (beamTick > 100) {
				beamTick = 0;
			}
		}
	}
	
	public void drawCredits(Graphics g) {
		// Subtraction binds before the shift, so x and y centre the background image.
		int x = 240 - sprites[6].getWidth() >> 1;
		int y = 320 - sprites[6].getHeight() >> 1;
		g.setClip(0, 0, 240, 320);
		g.setColor(0);//填充黑色
		g.fillRect(0, 0, 240, 320);
		g.drawImage(sprites[6], x, y, 
				Graphics.TOP | Graphics.LEFT);
		for (int i = 0; i < 3; i++) {
			// Column value 3 uses the first column's x and 4 the last; other values use the
			// column's own x.
			if (creditScript[creditIndex][(i << 1)] == -1) {
				continue;
			}
			int testX = titleXs[i];
			if (creditScript[creditIndex][(i << 1)] == 3) {
				testX = titleXs[0];
			} else if (creditScript[creditIndex][(i << 1)] == 4) {
				testX = titleXs[2];
			}
			// Value 5 picks by y: jumpYs[0] draws sprites[8], jumpYs[1] draws sprites[5],
			// jumpYs[2] draws sprites[9], and jumpYs[3] draws nothing; columns 1 and 2 move 1 px
			// left for the two face images.
			if (creditScript[creditIndex][(i << 1)] == 5) {
				int[] headOffset = {0, -1, -1};
				if (creditScript[creditIndex][(i << 1) + 1] == jumpYs[0]) {
					g.drawImage(sprites[8], x + testX + headOffset[i], y + 73, Graphics.HCENTER | Graphics.TOP);
				} else if (creditScript[creditIndex][(i << 1) + 1] == jumpYs[1]) {
					g.drawImage(sprites[creditScript[creditIndex][(i << 1)]], x + testX, y + 100, Graphics.HCENTER | Graphics.VCENTER);
				} else if (creditScript[creditIndex][(i << 1) + 1] == jumpYs[2]) {
					g.drawImage(sprites[9], x + testX + headOffset[i], y + 72, Graphics.HCENTER | Graphics.TOP);
				}
			} else {
				g.drawImage(sprites[creditScript[creditIndex][(i << 1)]], x + testX, y + creditScript[creditIndex][(i << 1) + 1] + 100, Graphics.HCENTER | Graphics.VCENTER);
			}
		}
	}
	
	/**
	 * White labels at the bottom corners; the right one is right-aligned at x 238.
	 */
	public static void drawSoftKeyLabels(String left, String right) {
		graphics.setClip(0, 0, 240, 320);
		graphics.setColor(16777215);
		graphics.setFont(GameApp.font);
		int rightlen = 0;
		if (right != null) {
			rightlen = GameApp.font.stringWidth(right);
		}
		graphics.drawString(left, 2, 320 - GameApp.fontHeight - 2, Graphics.TOP | Graphics.LEFT);
		graphics.drawString(right, 238 - rightlen, 320 - GameApp.fontHeight - 2, 
				Graphics.TOP | Graphics.LEFT);
	}

	/**
	 * Draws each label on a square badge fontHeight + 6 px wide in its bottom corner; a null label
	 * skips that side.
	 */
	private static void drawSoftKeyButtons(String softLeft, String softRight) {
		graphics.setClip(0, 0, 240, 320);
		graphics.setColor(16777215);
		graphics.setFont(GameApp.font);
		if (softLeft != null) {
			graphics.setColor(12176844);
			graphics.fillRoundRect(0, 320 - GameApp.fontHeight - 6, GameApp.fontHeight + 6, GameApp.fontHeight + 6, 2, 2);
			graphics.setColor(942992);
			graphics.fillRoundRect(1, 320 - GameApp.fontHeight - 5, GameApp.fontHeight + 4, GameApp.fontHeight + 4, 1, 1);
			graphics.setColor(1192779);
			graphics.fillRect(2, 320 - GameApp.fontHeight - 4, GameApp.fontHeight + 2, GameApp.fontHeight + 2);
			graphics.setColor(16777215);
			graphics.drawString(softLeft, 3, 320 - GameApp.fontHeight - 3, Graphics.TOP | Graphics.LEFT);
		}
		if (softRight != null) {
			graphics.setColor(12176844);
			graphics.fillRoundRect(240 - GameApp.fontHeight - 6, 320 - GameApp.fontHeight - 6, GameApp.fontHeight + 6, GameApp.fontHeight + 6, 2, 2);
			graphics.setColor(942992);
			graphics.fillRoundRect(240 - GameApp.fontHeight - 5, 320 - GameApp.fontHeight - 5, GameApp.fontHeight + 4, GameApp.fontHeight + 4, 1, 1);
			graphics.setColor(1192779);
			graphics.fillRect(240 - GameApp.fontHeight - 4, 320 - GameApp.fontHeight - 4, GameApp.fontHeight + 2, GameApp.fontHeight + 2);
			graphics.setColor(16777215);
			graphics.drawString(softRight, 240 - GameApp.fontHeight - 3, 320 - GameApp.fontHeight - 3, Graphics.TOP | Graphics.LEFT);
		}
	}
}
