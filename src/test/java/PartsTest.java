/*
 * Checks the rules of the game's shared parts one at a time: key edges across frames, the
 * big-endian readers, palette recolouring, the compacting of the sprite pool, lookups in animation
 * clips and sound ids. Most tests need the game running, since key, image and sprite state live in
 * GameApp's static fields.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;

import javax.microedition.lcdui.Image;

import org.junit.Test;

/** The rules that GameApp, Animation and SoundPlayer give the jobs. */
public class PartsTest
{
    @Test
    public void aKeyTappedBetweenFramesIsPressedAndHeldForOneFrameThenReleased() throws Exception
    {
        GameHarness.toTitleMenu();
        GameApp app = GameHarness.app();
        // Pressed and released before one tick, the pound key still counts as pressed and down
        // under mask 256 for that frame, and as released on the next.
        app.keyPressed(GameHarness.POUND);
        app.keyReleased(GameHarness.POUND);
        app.tick();
        assertTrue(GameApp.isKeyPressed(256) && GameApp.isKeyDown(256));
        app.tick();
        assertFalse(GameApp.isKeyDown(256));
        assertTrue(GameApp.isKeyReleased(256));
        // LEFT is held over two ticks, so mask 1 is down but no longer newly pressed; clearKeys
        // must keep it up although the host sent no release.
        app.keyPressed(GameHarness.LEFT);
        app.tick();
        app.tick();
        assertTrue("held on", GameApp.isKeyDown(1) && !GameApp.isKeyPressed(1));
        GameApp.clearKeys();
        app.tick();
        assertFalse("cleared keys stay up until pressed again", GameApp.isKeyDown(1));
        // Releases LEFT so the host's key state does not carry into later tests.
        app.keyReleased(GameHarness.LEFT);
    }

    @Test
    public void theReadersTakeBigEndianValuesAndTheStreamsEndGivesZero()
    {
        // Worked: 0x88 and 0x7f give 0x887f; the lone 5 left is too short and yields 0. readShort
        // of 0xff, 0xfe is signed, so -2, and readInt of 0, 0, 1, 2 is 0x102.
        ByteArrayInputStream in = new ByteArrayInputStream(new byte[] {(byte) 0x88, 0x7f, 5});
        assertEquals(0x887f, GameApp.readValue(in));
        assertEquals("half a value left", 0, GameApp.readValue(in));
        byte[] bytes = {(byte) 0xff, (byte) 0xfe, 0, 0, 1, 2};
        assertEquals(-2, GameApp.readShort(bytes, 0));
        assertEquals(0x102, GameApp.readInt(bytes, 2));
    }

    @Test
    public void aPaletteFileChangesTheColoursItNamesAndNoOther() throws Exception
    {
        GameHarness.start();
        Image image = GameApp.loadImagePair("/fire.png", "/fire.plt");
        int[] pixels = new int[image.getWidth() * image.getHeight()];
        image.getRGB(pixels, 0, image.getWidth(), 0, 0, image.getWidth(), image.getHeight());
        // The palette must recolour the first two samples and leave the third as the image has it.
        assertEquals("the first frame's colour", 0xcc0000, pixels[0] & 0xffffff);
        assertEquals("the second frame's", 0xff6600, pixels[16] & 0xffffff);
        assertEquals("the third frame's stays", 0xff0000, pixels[32] & 0xffffff);
    }

    @Test
    public void removedSpritesLeaveThePoolAndTheOthersKeepTheirIndexAndSpawner() throws Exception
    {
        Stage.start(1);
        // Sprite 1 is removed and the last sprite is linked to sprite 2. One frame later the pool
        // is one shorter, indexes run from 0 without gaps, and spawnerIndex points at sprite 2's
        // new slot.
        Sprite first = GameApp.sprites[1];
        first.isRemoved = true;
        Sprite last = GameApp.sprites[GameApp.spriteCount - 1];
        last.spawnerIndex = 2;
        Sprite spawner = GameApp.sprites[2];
        int count = GameApp.spriteCount;
        GameHarness.frames(1);
        assertEquals(count - 1, GameApp.spriteCount);
        for (int i = 0; i < GameApp.spriteCount; i++)
        {
            assertEquals(i, GameApp.sprites[i].index);
            assertTrue(GameApp.sprites[i] != first);
        }
        assertSame("the spawner link follows its sprite", spawner, GameApp.sprites[last.spawnerIndex]);
        assertTrue("the player's sprite ran this frame", GameHarness.app().isTriggered(Stage.player().index));
    }

    @Test
    public void aClipHasNoFrameForAStateOrStepItLacks() throws Exception
    {
        Stage.start(1);
        // Clip 0 is the player's: state 0 has a frame at step 1 but none at step 2, a state past
        // the end gives -1, and after state 14 comes the state one past the last.
        Animation player = GameApp.COMMON_ANIMATION_DATA[0];
        assertTrue(player.animation_get_frame(0, 1) >= 0);
        assertEquals(-1, player.animation_get_frame(0, 2));
        assertEquals(-1, player.animation_get_frame(player.animations.length, 0));
        assertEquals("death ends the player", player.animations.length, player.nextAnimations[14]);
    }

    @Test
    public void oneNameKeepsItsSoundId()
    {
        // The same name gives back the same id; another name gets a different one.
        int id = SoundPlayer.load("menu");
        assertEquals(id, SoundPlayer.load("menu"));
        assertTrue(SoundPlayer.load("win") != id);
    }
}
