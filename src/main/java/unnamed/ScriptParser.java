package unnamed;

import java.io.DataInputStream;

/**
 * Reads a compiled mission script into GameFlow.
 * <p>
 * File layout (big-endian, as DataInputStream reads it):
 * <pre>
 * byte  format version, equal to Config.formatVersion
 * then blocks, each: byte op, short count, count entries
 *   115 's' slots:   short posX, posY, width, height; byte speed, motion, duration (a Layout);
 *                    byte 1 + short offsetX, offsetY, length; byte kind (the animation), or byte 0;
 *                    the same for the lower button;
 *                    byte buttons, each: short x, y; byte image, state; short size
 *   100 'd' texts:   byte parts, short id in the mission's text table per part; byte imageId, slot
 *   108 'l' items:   byte lives, mood, slot
 *   112 'p' buttons: short id of the message in the text table; byte type
 *   116 't' options: short x, y; int timer (ms, 0 none); byte state, slot
 *    99 'c' commands: count op bytes (100, 108, 112 or 116); the last block of the file
 * </pre>
 * Texts and messages are copied out of Assets.strings, which holds the mission's text table.
 */
final class ScriptParser {

    /**
     * @return <b>true</b> when the whole script was read, <b>false</b> on any read error.
     */
    public static boolean parse(DataInputStream in) {
        try {
            if (in.readByte() != Config.formatVersion) {
                return false;
            }
            while (true) {
                byte op = GameFlow.setLastOp(in.readByte());
                int count = in.readShort();
                switch (op) {
                    case 115: {
                        SlotEntry[] slots = new SlotEntry[count];
                        for (int i = 0; i < count; i++) {
                            Layout layout = new Layout();
                            layout.setPosX(in.readShort());
                            layout.setPosY(in.readShort());
                            layout.setWidth(in.readShort());
                            layout.setHeight(in.readShort());
                            layout.setSpeed(in.readByte());
                            layout.setMotion(in.readByte());
                            layout.setDuration(in.readByte());
                            Sprite2 animation = readSprite(in);
                            Sprite2 lowerButton = readSprite(in);
                            SlotButton[] buttons = null;
                            int buttonCount = in.readByte();
                            if (buttonCount > 0) {
                                buttons = new SlotButton[buttonCount];
                                for (int b = 0; b < buttonCount; b++) {
                                    buttons[b] = new SlotButton();
                                    buttons[b].setX(in.readShort());
                                    buttons[b].setY(in.readShort());
                                    buttons[b].setImage(in.readByte());
                                    buttons[b].setState(in.readByte());
                                    buttons[b].setSize(in.readShort());
                                }
                            }
                            slots[i] = new SlotEntry(layout, animation, lowerButton, buttons);
                        }
                        GameFlow.setSlotCount(GameFlow.setSlots(slots).length);
                        break;
                    }
                    case 100: {
                        TextEntry[] texts = new TextEntry[count];
                        for (int i = 0; i < count; i++) {
                            String[] parts = new String[in.readByte()];
                            for (int p = 0; p < parts.length; p++) {
                                parts[p] = Assets.strings[in.readShort()];
                            }
                            texts[i] = new TextEntry(parts, in.readByte(), in.readByte());
                        }
                        GameFlow.setTextCount(GameFlow.setTexts(texts).length);
                        break;
                    }
                    case 108: {
                        PlayerStats[] items = new PlayerStats[count];
                        for (int i = 0; i < count; i++) {
                            items[i] = new PlayerStats();
                            items[i].setLives(in.readByte());
                            items[i].setMood(in.readByte());
                            items[i].setSlot(in.readByte());
                        }
                        GameFlow.setItemCount(GameFlow.setItems(items).length);
                        break;
                    }
                    case 112: {
                        ButtonEntry[] buttons = new ButtonEntry[count];
                        for (int i = 0; i < count; i++) {
                            buttons[i] = new ButtonEntry(Assets.strings[in.readShort()], in.readByte());
                        }
                        GameFlow.setButtonCount(GameFlow.setButtons(buttons).length);
                        break;
                    }
                    case 116: {
                        GameState[] options = new GameState[count];
                        for (int i = 0; i < count; i++) {
                            options[i] = new GameState();
                            options[i].setXPos(in.readShort());
                            options[i].setYPos(in.readShort());
                            options[i].setTimer(in.readInt());
                            options[i].setState(in.readByte());
                            options[i].setSlot(in.readByte());
                        }
                        GameFlow.setOptionCount(GameFlow.setOptions(options).length);
                        break;
                    }
                    case 99: {
                        byte[] ops = new byte[count];
                        in.readFully(ops);
                        GameFlow.script = new Script(ops);
                        return true;
                    }
                    default:
                        return false;
                }
            }
        } catch (Exception e) {
            // A short file, a missing resource (null stream) or a text id outside the table
            return false;
        }
    }

    /**
     * Reads an optional Sprite2: a presence byte, then its fields.
     */
    private static Sprite2 readSprite(DataInputStream in) throws java.io.IOException {
        if (in.readByte() == 0) {
            return null;
        }
        Sprite2 sprite = new Sprite2();
        sprite.setOffsetX(in.readShort());
        sprite.setOffsetY(in.readShort());
        sprite.setLength(in.readShort());
        sprite.setKind(in.readByte());
        return sprite;
    }
}
