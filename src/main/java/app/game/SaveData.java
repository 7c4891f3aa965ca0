/*
 * Keeps save state for flag entries and three categories of reward entries, sized from the canvas
 * tables. reset must run before load, save or any flag or reward call, since it allocates flags,
 * rewardStates and progress. load and save stream a packed selection followed by each flag entry;
 * rewardStates and progress are not written here. Reward entries go from 0 to 1 when they become
 * available, and to 2 when claimed.
 */
package app.game;

import actors.Player;
import app.constants.Constants;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public final class SaveData implements Constants {
    /**
     * Static like selectedIndex and rewardStates, so all instances share them; reset sets both to
     * -1.
     */
    static int selectedSlot = -1;

    private static int selectedIndex = -1;

    private GameWorld world;

    public byte[] progress;

    public static byte[][] rewardStates;

    private GameCanvas canvas;

    private byte[][] flags;

    public SaveData(GameCanvas canvas, GameWorld world) {
        this.canvas = canvas;
        this.world = world;
    }

    public final void reset() {
        selectedSlot = -1;
        selectedIndex = -1;
        // Each table gives (size - 2) / 2 entries of three bytes, so a table of size 12 gives 5
        // entries.
        this.flags = new byte[(this.canvas.flagTable.size() - 2) / 2][3];
        rewardStates = new byte[3][];

        int category;
        for (category = 0; category < 3; ++category) {
            rewardStates[category] = new byte[(this.canvas.itemTables[category].size() - 2) / 2];
        }

        this.progress = new byte[3];
    }

    public final void load(DataInputStream reader) throws IOException {
        // slot in the high half, index in the low half
        int packed = reader.readInt();
        // The short cast sign-extends the low half and the arithmetic shift keeps the high half's
        // sign, so -1 survives. Slot 2 with index -1 is written as 0x0002FFFF and read back as 2
        // and -1.
        selectedIndex = (short) packed;
        selectedSlot = packed >> 16;

        int n;
        // Reads flags.length entries, so the tables must have the same size as when the data was
        // saved.
        for (n = 0; n < this.flags.length; ++n) {
            this.flags[n] = (byte[]) GameCanvas.readArray(reader, 0, 3);
        }
    }

    public final void save(DataOutputStream writer) throws IOException {
        // The index is masked to 16 bits so that a negative index does not overwrite the slot
        // half.
        writer.writeInt((selectedSlot << 16) | (selectedIndex & 0xFFFF));

        int n;
        for (n = 0; n < this.flags.length; ++n) {
            GameCanvas.writeArray(writer, this.flags[n], 3);
        }
    }

    // claim == true grants the entry; otherwise entries that became reachable are marked available
    public final void applyReward(int category, int index, boolean claim) {
        int value;
        if (claim) {
            if (category == 0) {
                value = GameCanvas.readPackedValue(this.canvas.itemTables[category], index, 1, 0, null, false);
                this.world.player.addStat(value, 4);
            } else if (category == 1) {
                value = GameCanvas.readPackedValue(this.canvas.itemTables[category], index, 1, 0, null, false);
                this.world.player.addStat(value, 15);
            } else if (category == 2) {
                int itemCount = GameCanvas.readPackedValue(this.canvas.itemTables[category], index, 3, 0, null, false);
                // A bundle that does not fit the player's empty slots is refused with a message
                // and stays unclaimed.
                if (itemCount > Player.countEmpty()) {
                    this.world.messageBox.show(GameCanvas.getLine(GameCanvas.texts[16], 8));
                    return;
                }

                value = GameCanvas.readPackedValue(this.canvas.itemTables[category], index, 2, 0, null, false);
                this.world.player.addStat(value, 4);

                int n;
                // Adds the same item value itemCount times.
                for (n = 0; n < itemCount; ++n) {
                    value = GameCanvas.readPackedValue(this.canvas.itemTables[category], index, 1, 0, null, false);
                    this.world.player.addItem(value, 0);
                }
            }

            // Marks the entry claimed and counts it in its category's progress.
            rewardStates[category][index] = 2;
            ++this.progress[category];
            this.world.messageBox.show(GameCanvas.getLine(GameCanvas.texts[16], 16));
        } else if (category == 0) {
            value = 0;

            // Entry n becomes available once attribute 11 reaches (n + 1) * 10. At 25, entries 0
            // and 1 open, and the loop stops at entry 2 since 25 < 30. Claimed entries keep state
            // 2.
            while (value < rewardStates[0].length && this.world.player.attributes[11] >= (value + 1) * 10) {
                if (rewardStates[0][value] == 0) {
                    rewardStates[0][value] = 1;
                }

                ++value;
            }
        } else if (category == 1) {
            // Indexes 2 to 10 map to entries 0 to 8; any other index changes nothing.
            if (index > 1 && index <= 10 && rewardStates[1][index - 2] == 0) {
                rewardStates[1][index - 2] = 1;
            }
        } else if (category == 2 && rewardStates[2][index] == 0) {
            rewardStates[2][index] = 1;
        }

    }

    public final void markAvailable(int key, int id) {
        int entryCount = (this.canvas.itemTables[2].size() - 2) / 2;

        // Only the first entry whose fields 4 and 1 both match is marked.
        for (int n = 0; n < entryCount; ++n) {
            if (key == GameCanvas.readPackedValue(this.canvas.itemTables[2], n, 4, 0, null, false)
                    && id == GameCanvas.readPackedValue(this.canvas.itemTables[2], n, 1, 0, null, false)) {
                this.applyReward(2, n, false);
                return;
            }
        }

    }

    public final void setBit(int index, int bit, int value, int is_chapter) {
        // A bit 0 change also moves the selection. Setting the bit selects index as both slot and
        // index; clearing it keeps the index but drops the slot to -1.
        if (bit == 0) {
            if (value == 0) {
                selectedSlot = -1;
                selectedIndex = index;
            } else {
                selectedIndex = index;
                selectedSlot = index;
            }
        }

        if (value != 0) {
            // A negative byte, with bit 7 set, is zeroed before the change. So 0x81 with bit 1 set
            // becomes 0x02, not 0x83.
            if (this.flags[index][0] < 0) {
                this.flags[index][0] = 0;
            }

            // The value is shifted as given, so a value of 3 at bit 1 sets bits 1 and 2.
            this.flags[index][0] |= value << bit;
        } else {
            if (this.flags[index][0] < 0) {
                this.flags[index][0] = 0;
            }

            this.flags[index][0] &= ~(1 << bit);
        }

    }
}
