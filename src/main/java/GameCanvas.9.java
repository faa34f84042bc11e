import com.nokia.mid.ui.FullCanvas;

import java.io.InputStream;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

/**
 * All state is static. Positions are 16.16 fixed point, so 3145728 is 48 whole units. Angles run
 * 0..255 for a full turn.
 */
public final class GameCanvas extends FullCanvas implements Runnable
{
    public static MIDlet midlet;
    private static Image[] prerenderedFrames;
    public static Graphics backBufferG;
    public static byte[] mapData = null;
    private static int inputState;
    public static int actionReg;
    private static int actionDuration;
    public static int entityIdx;
    private static int playerIdx;
    private static int scrollOffset;
    private static int selectedMember;
    private static int playerFacingDirection;
    private static int passTimer;
    private static byte gameState;
    private static int[] screenBounds;
    private static int[] playerState;
    private static int[] enemies;
    private static int[] activePlayers;
    private static int targetTimer;
    private static int[] sinTabelle;
    private static int[][] teamConfig;
    private static int[][] entityStates;
    private static int[][] activeRefs;
    public static int[][][] carTemplates;
    public static boolean needsInit;
    private static boolean targetLocked;
    private static boolean kickPending;
    private static boolean passPending;
    private static boolean passCharging;
    private static byte[][] dataChunks;
    private static int numTargets;
    private static int[] distances;
    private static int[] targetIndices;
    private static long seed;
    private static byte[] lookupTable;

    private static void updateActor(int[] ball, int team, int power, int member)
    {
        playerFacingDirection = 5;
        passPending = false;
        passCharging = false;
        int[] actor = carTemplates[team][member];
        int dX = actor[0] - playerState[0] >> 8;
        int dY = actor[1] - playerState[1] >> 8;
        // dX and dY are 8.8 fixed point here, while angleLookup gets whole units.
        int aim = angleLookup(dX >> 8, dY >> 8);
        int sqr = dX * dX + dY * dY >> 16;
        int finalV = 0;
        int speed;
        // Only the sign of power is used.
        boolean jmp = power < 0; // lob instead of a flat shot

        if (!jmp)
        {
            int dist = isqrt(sqr);
            int rs = dist * 18841;
            int vel = (dist << 16) + ((((rs >> 8) * (rs >> 8)) >> 8) * 244 >> 1);
            int ins = vel / rs;
            speed = 350 + ins * 32;
        }
        else
        {
            // 576 is 24 squared. Example: a zero distance gives dist 24, rs 96, insert 4096 + 1536
            // = 5632 and speed 192.
            sqr += 576;
            int dist = isqrt(sqr);
            int rs = dist << 6 >> 4;
            // rs is clamped to 4..300, so lob speed stays within 8..600.
            if (rs < 4)
                rs = 4;
            if (rs > 300)
                rs = 300;
            int insert = (dist << 14) / rs;
            insert += 1536;
            speed = rs << 1;
            finalV = insert * 36408 >> 9;
        }
        physicSim_initialV(ball, aim, speed);
        playerState[8] = finalV;
        playerState[11] = 1;
        playerState[12] = member;
        applyActionState(actor, entityStates[team], 0, 0, 5);
        // This must follow applyActionState, which resets actor[26] to 10 and actor[27] to 0 for
        // action 5.
        if (jmp)
        {
            actor[26] = 40;
            actor[27] = 40;
        }
    }

    private static void setupSprite(int[] sprite, int[] team, int slot)
    {
        sprite[10] = slot;
        // By precedence the shift is (3 - slot) * 2 + team[0], so the eight members of both teams
        // own distinct bits 0..7 of inputState. Team 1 slot 0 gets 128, and team 0 slot 3 gets 1.
        sprite[14] = 1 << (3 - slot) * 2 + team[0];

        sprite[23] = team[4];
        // This is a direction sign: +1 for side 1, otherwise -1.
        sprite[29] = sprite[23] == 1 ? 1 : -1;
    }

    private static void resetState()
    {
        targetLocked = false;
        passPending = false;
        activePlayers = null;
        targetLocked = false;
        passPending = false;
        playerFacingDirection = 5;
        passCharging = false;
        kickPending = false;
        passTimer = 0;
    }

    private static void applyActionState(int[] actor, int[] team, int targetX, int targetY, int action)
    {
        // Team 0 never takes actions 10 or 11; they fall back to 8. Action -1 maps to 2.
        if (team[0] == 0 && (action == 10 || action == 11)) action = 8;
        if (action == -1) action = 2;
        // dataChunks[4] holds four bytes per action: actor[22] (unsigned), actor[21], actor[18],
        // and a flag byte.
        int offset = action * 4;
        actor[17] = action;
        actor[22] = dataChunks[4][offset + 0] & 255;
        actor[21] = dataChunks[4][offset + 1];
        actor[18] = dataChunks[4][offset + 2];
        actor[27] = 0;
        actor[15] = 0;
        actor[56] = 0;
        actor[39] = -1;
        // Flag bits: 1 turns toward the target, 2 clears this member's inputState bit, 4 counts in
        // team[3], 8 and 16 pick a facing, and 32 sets actor[27] to 10.
        byte flags = dataChunks[4][offset + 3];
        if ((flags & 1) != 0)
            updateHeading(actor, targetX, targetY);
        if ((flags & 2) != 0)
            inputState &= ~actor[14];
        if ((flags & 4) != 0)
            team[3]++;
        if ((flags & 8) != 0)
        {
            if (actor[0] < 3145728 /* 0x300000 */)
                actor[30] = 8;
            else
                actor[30] = 24;
        }
        if ((flags & 16) != 0)
        {
            if (actor[23] == 0)
                actor[30] = 16;
            else
                actor[30] = 0;
        }
        if ((flags & 32 /* 0x20 */) != 0)
            actor[27] = 10;
        if (action == 2)
        {
            int dX = playerState[0] - actor[0] >> 16;
            int dY = playerState[1] - actor[1] >> 16;
            int dS = dX * dX + dY * dY;
            int dir;
            // Within 3 whole units of playerState (squared distance below 9), the facing follows
            // actor[23] instead of the angle.
            if (dS < 9)
            {
                if (actor[23] == 0)
                    dir = 4;
                else
                    dir = 0;
            }
            else
            {
                // Adding 16 before masking with 0xe0 rounds the angle to the nearest of eight
                // 32-unit sectors. Sectors 3..6 give direction 4, and the rest give 0.
                int octant = (angleLookup(dX, dY) + 16 & 0xe0) >> 5;
                if (octant > 2 && octant <= 6)
                    dir = 4;
                else
                    dir = 0;
            }
            actor[30] = dir << 2;
            inputState &= ~actor[14];
            return;
        }
        if (action == 5)
        {
            actor[26] = 10;
            return;
        }
        if (action == 6)
        {
            actor[56] = 0;
            actor[26] = 0;
            actor[35] = 0;
            actor[13] = 10000;
            actor[32] = -1;
            actor[31] = -1;
            actor[33] = -1;
            actor[20] = 1;
            actor[27] = 0;
            resetState();
            if (team[0] != 0)
            {
                actor[47] = (nextRandom() & 0xff & 15) - 7;
                actor[7] = actor[29] * (actor[41] & 511) << 9;
                inputState |= actor[14];
                actor[6] = 0;
                if (actor[23] == 0)
                    actor[30] = 16;
                else
                    actor[30] = 0;
                playerState[13] = 0;
                playerState[14] = actor[29] * 5 << 16;
                return;
            }
            actionReg &= ~0x10;
            int vX = actor[6];
            int vY = actor[7];
            // With zero velocity the member stops, its inputState bit is cleared, and the action
            // ends here.
            if (vX * vX + vY * vY <= 0)
            {
                actor[22] = 32;
                inputState &= ~actor[14];
                actor[6] = 0;
                actor[7] = 0;
                if (actor[23] == 0)
                    actor[30] = 16;
                else
                    actor[30] = 0;
                playerState[13] = 0;
                playerState[14] = actor[29] * 5 << 16;
                return;
            }
        }
        else if (action == 8)
        {
            if (team[0] != 0)
            {
                int[] opponent = activeRefs[team[0] ^ 1];
                actor[59] = 0;
                int x = actor[0] + (opponent[0] - actor[0] >> 2);
                int y = actor[1] + (opponent[1] - actor[1] >> 2);
                actor[25] = opponent[30];
                updateHeading(actor, x, y);
                return;
            }
            actor[13] = 10000;
            if ((inputState & actor[14]) == 0)
            {
                actionReg &= ~0x10;
                actor[22] = 32;
                actor[6] = 0;
                actor[7] = 0;
                if (actor[23] == 0)
                {
                    actor[30] = 16;
                    return;
                }
                actor[30] = 0;
                return;
            }

        }
        else
        {
            if (action == 17 || action == 18)
            {
                updateHeading(actor, targetX, targetY);
                actor[27] = actor[13] * 100;
                return;
            }
            if (action == 10 || action == 11)
            {
                int x;
                int y;
                if (action == 10)
                {
                    if (playerState[10] == 0)
                    {
                        x = playerState[0] + (playerState[6] << 2);
                        y = playerState[1] + (playerState[7] << 2);
                    }
                    else
                    {
                        x = playerState[0];
                        y = playerState[1];
                    }
                }
                else
                {
                    int[] a1 = activeRefs[team[0] ^ 1];
                    if ((inputState & a1[14]) != 0)
                    {
                        x = a1[0] + (a1[6] << 4);
                        y = a1[1] + (a1[7] << 4);
                    }
                    else
                    {
                        x = a1[0];
                        y = a1[1];
                    }
                }
                updateHeading(actor, x, y);
                actor[13] = 10;
                actor[25] = 40000;
                actor[26] = 8;
                return;
            }
            if (action == 16)
            {
                inputState |= actor[14];
                int heading = actor[30] << 3;
                int angle = angleLookup(playerState[0] - actor[0] >> 8, playerState[1] - actor[1] >> 8);

                // This is the difference on the 256-unit circle, folded to 0..128. The heading
                // snaps to the target angle only within 64 units, a quarter turn.
                int diff = angle - heading;
                if (diff < 0)
                    diff = -diff;
                if (diff > 128)
                    diff = 256 - diff;
                if (diff <= 64)
                    heading = angle;
                // Speed is the low 9 bits of actor[41], and the entry at heading + 64 gives the
                // other component.
                actor[6] = sinTabelle[heading] * (actor[41] & 511) >> 7;
                actor[7] = sinTabelle[heading + 64 & 255] * (actor[41] & 511) >> 7;
                actor[13] = 20;
                // Rounds the heading to 32 units and stores it divided by 8, giving 0, 4, ..., 28.
                actor[30] = (heading + 16 & 0xe0) >> 3;
                return;
            }
            if (action == 3)
            {
                // 10485760 is 160 << 16. For actor[10] 0, a y outside 0..160 whole units is
                // replaced by a raw 100 or by 159 << 16.
                if (actor[10] == 0 && (targetY < 0 || targetY >= 10485760 /* 0xa00000 */))
                {
                    if (targetY < 0)
                    {
                        updateHeading(actor, targetX, 100);
                        return;
                    }
                    updateHeading(actor, targetX, 10420224);
                    return;
                }
            }
            else
            {
                if (action == 12)
                {
                    actor[27] = 10;
                    return;
                }
                if (action == 9)
                {
                    actor[27] = 8;
                    return;
                }
                if (action == 26)
                {
                    actor[15] = 0;
                    actor[27] = 5;
                    actor[13] = 10;
                    actor[6] = playerState[6] >> 2;
                    actor[7] = playerState[7] >> 2;
                    inputState |= actor[14];
                    int dir = (angleLookup(playerState[0] - actor[0] >> 16, playerState[1] - actor[1] >> 16) + 16 & 0xe0) >> 3;
                    if (dir == 22 || dir == 8)
                        dir -= 4;
                    actor[30] = dir;
                    return;
                }
                if (action == 27)
                {
                    actor[27] = 30;
                    return;
                }
                if (action == 22)
                {
                    inputState |= actor[14];
                    actor[6] = sinTabelle[actor[30] << 3] * (actor[41] & 511) >> 7;
                    actor[7] = sinTabelle[(actor[30] << 3) + 64 & 255] * (actor[41] & 511) >> 7;
                    actor[22] = 8;
                }
            }
        }
    }

    private static void initSprite(int[] team, int teamIndex, int side)
    {
        team[2] = 0;
        team[3] = 0;
        team[5] = 0;
        team[6] = 0;
        team[7] = 0;
        team[8] = 0;
        team[11] = 0;
        team[12] = 0;
        team[13] = 0;
        team[14] = 0;
        team[0] = teamIndex;
        team[4] = side;
        entityStates[teamIndex][9] = 1;
        for (int slot = 0; slot < 4; slot++)
            setupSprite(carTemplates[teamIndex][slot], team, slot);
    }

    private static void setActionMode(int[] team, int mode, boolean withKeeper)
    {
        team[2] = mode;
        int teamIndex = team[0];
        int[][] members = carTemplates[teamIndex];
        team[3] = 0;
        switch (mode)
        {
            case 1:
            case 8:
            case 10:
                actionDuration = 40;
                resetState();
                for (int slot = 1; slot < 4; slot++)
                    applyActionState(members[slot], team, 0, 0, 2);
                // Only the team matching playerIdx, and only when withKeeper is set, sends slot 0
                // to x 48 and y 150 (side 0) or y 10 (side 1), and makes it the active reference.
                if (playerIdx == teamIndex && withKeeper)
                {
                    int y = 10;
                    if (team[4] == 0)
                        y = 150;
                    applyActionState(members[0], team, 3145728 /* 0x300000 */, y << 16, 15);
                    activeRefs[teamIndex] = members[0];
                    enemies = members[0];
                    return;
                }
                break;

            case 2:
                resetState();
                for (int slot = 0; slot < 4; slot++)
                    applyActionState(members[slot], team, 0, 0, 2);
                activeRefs[teamIndex] = members[3];
                return;

            case 3:
            {
                int member = selectedMember;
                int roll;
                int x;
                int y;
                // Above 128, the target is the selected member's own position.
                if ((roll = nextRandom() & 0xff) > 128)
                {
                    x = members[member][0] >> 16;
                    y = members[member][1] >> 16;
                }
                else
                {
                    // roll is 0..128 here, so offset is 0..24. The target x is 1..25 or 71..95,
                    // depending on which half the member is in.
                    int offset = roll * 48 >> 8;
                    if (members[member][0] < 3145728 /* 0x300000 */)
                        x = 1 + offset;
                    else
                        x = 95 - offset;
                    y = 1;
                    if (team[4] == 1)
                        y = 159;
                }
                int fixedX = x << 16;
                int fixedY = y << 16;
                applyActionState(members[member], team, fixedX, fixedY, 3);
                // Lowers actor[13] by the slot number, staggering the members.
                members[member][13] -= member;
                for (int slot = 2; slot <= 3; slot++)
                {
                    applyActionState(members[slot], team, fixedX, fixedY, 3);
                    members[slot][13] -= slot;
                }
                break;
            }

            case 4:
                for (int slot = withKeeper ? 0 : 1; slot < 4; slot++)
                    applyActionState(members[slot], team, 0, 0, 2);
                return;

            case 6:
                return;

            default:
                break;
        }
    }

    private static void drawProgress(int[] progress, int steps)
    {
        progress[6] += steps * progress[9];
        // This is a percentage of 7500 units past progress[8], capped at 100. Example: 3750 units
        // gives 50.
        progress[7] = (progress[6] - progress[8]) * 100 / 7500;
        if (progress[7] > 100) progress[7] = 100;
        backBufferG.setClip(0, 0, 128, 128);
        backBufferG.setColor(0);
        backBufferG.fillRect(0, 0, 128, 128);
        drawHud(backBufferG, true);
    }

    private static void findNearestTargets()
    {
        targetTimer = 40;
        int index = 1;
        distances[0] = 500;

        int originX = playerState[0];
        int originY = playerState[1];

        for (int i = 1; i <= 3; i++)
        {
            int[] car = carTemplates[0][i];

            int dist = (car[0] - originX >> 8) * (car[0] - originX >> 8) + (car[1] - originY >> 8) * (car[1] - originY >> 8);
            targetIndices[index] = i;
            distances[index] = dist;
            index++;
        }
        numTargets = index;
        if (index < 2) return;
        // This sorts by ascending squared distance, and distances[0] stays outside the sort.
        sortByKey(index, distances, targetIndices);

        if (numTargets > 4)
        {
            numTargets = 4;
        }
    }

    private static void readFully(InputStream is, byte[] buffer, int offset, int length)
            throws Exception
    {
        try
        {
            int read;
            while (length > 0)
            {
                read = is.read(buffer, offset, length);
                // End of stream or an exception ends reading quietly, and the remaining bytes stay
                // zero.
                if (read < 0) break;
                offset += read;
                length -= read;
            }
        }
        catch (Exception e) {}
    }

    public static byte[] loadResource(String name, int size)
    {
        byte[] res;

        try
        {
            // A missing resource leaves ins null. readFully swallows the resulting exception,
            // close then throws, and the method returns null.
            InputStream ins = midlet.getClass().getResourceAsStream(name);
            res = new byte[size];
            readFully(ins, res, 0, size);
            ins.close();
        }
        catch (Exception e)
        {
            res = null;
        }
        return res;
    }

    public static Image extractImage(byte[] b, int index)
    {
        int i0;
        int length;
        int offset, count;
        // Archive layout: an entry count, then one length per entry, then the entries back to back
        // from (count + 1) * 2. An index outside 0..count-1 returns null.
        count = readUShort(b, 0);
        offset = (count + 1) * 2;

        for (i0 = 0; i0 < count; i0++)
        {
            length = readUShort(b, 2 + i0 * 2);
            if (i0 == index)
                try
                {
                    // A failed decode falls through to null.
                    return Image.createImage(b, offset, length);
                }
                catch (Exception e)
                {
                }
            offset += length;
        }
        return null;
    }

    public static byte[] extractBytes(byte[] archive, int index)
    {
        int i0;
        int length;
        int offset, count;
        count = readUShort(archive, 0);
        offset = (count + 1) * 2;
        for (i0 = 0; i0 < count; i0++)
        {
            length = readUShort(archive, 2 + i0 * 2);
            if (i0 == index)
            {
                byte[] b = new byte[length];
                System.arraycopy(archive, offset, b, 0, length);
                return b;
            }
            offset += length;
        }

        return null;
    }

    public static Image loadImage(String path)
    {
        try
        {
            return Image.createImage(path);
        }
        catch (Exception e)
        {
            return null;
        }
    }

    public static void drawSpriteFrame
            (Graphics g, Image img, byte[] data, int nr, int x, int y, int frameLength,
             int anchor)
    {
        // Each frame record holds width, height, source x and source y. A six-byte record adds a
        // hot spot that is subtracted from the position.
        int ptr = nr * frameLength;
        if (frameLength == 6)
        {
            x -= (data[ptr + 4] & 255);
            y -= (data[ptr + 5] & 255);
        }
        int w = (data[ptr + 0] & 255);
        int h = (data[ptr + 1] & 255);
        // The anchor bits follow Graphics: 8 RIGHT, 1 HCENTER, 32 BOTTOM, 2 VCENTER.
        if ((anchor & 8) != 0) x -= w;
        if ((anchor & 1) != 0) x -= w / 2;
        if ((anchor & 32 /* 0x20 */) != 0) y -= h;
        if ((anchor & 2) != 0) y -= h / 2;
        // Clipping to the frame rectangle shows only this frame of the sheet. The full 128x128
        // clip is restored afterward.
        g.setClip(x, y, w, h);
        g.drawImage(img, x - (data[ptr + 2] & 255), y - (data[ptr + 3] & 255), 20);
        g.setClip(0, 0, 128, 128);
    }

    public static void drawImageAt(Graphics g, Image img, int x, int y, int anchor)
    {
        g.setClip(0, 0, 128, 128);
        g.drawImage(img, x, y, anchor);
    }

    public static int nextRandom()
    {
        // A linear congruential step on the 64-bit seed. The result is bits 16 and up, and callers
        // mask the low byte.
        seed = 1103515245L * seed + 12345L;
        return (int) (seed >> 16);
    }

    private static int isqrt(int value)
    {
        // Zero and negative input return 1, not 0. updateActor divides by a multiple of the
        // result.
        if (value <= 0) return 1;
        int previous;
        int guess = value;
        do
        {
            previous = guess;
        }
        while ((guess = guess + value / previous >> 1) < previous && guess > 0);
        return guess;
    }

    private static void initLookupTables()
    {
        // Bytes 0..511 hold eight 64-entry segments for angleLookup. Bytes 512..519 hold the
        // diagonal values copied from offset 24 of the chunk.
        lookupTable = new byte[520];
        byte[] bb = extractBytes(GameData.archiveData, 5);
        System.arraycopy(bb, 24, lookupTable, 512, 8);
        int tableIndex = 0;
        int destStart = 0;
        // eight 64-entry segments, each built from a start value and an increment
        while (tableIndex < 16)
        {
            createLookupTable(bb, bb[tableIndex], destStart, bb[tableIndex + 1]);
            tableIndex += 2;
            destStart += 64;
        }
        System.gc();
    }

    /**
     * Bytes 16..23 of data form a 64-bit mask, read most significant bit first. After each entry
     * is written, value grows by incr if that bit is set. Every segment shares this mask, and
     * start and incr arrive as signed bytes.
     */
    private static void createLookupTable(byte[] data, int start, int destStart, int incr)
    {
        int value = start;
        int pos = 16;
        int idx = 7;
        for (int i = 0; i < 64; i++)
        {
            lookupTable[i + destStart] = (byte) value;
            if ((data[pos] & 1 << idx) != 0)
                value += incr;
            if (--idx < 0)
            {
                idx = 7;
                pos++;
            }
        }
    }

    // returns a 0..255 direction for the vector (hx, hy)
    private static int angleLookup(int hx, int hy)
    {
        int tmp, ptr;
        int it = 0;

        try
        {
            ptr = 0;
            if (hx < 0)
            {
                ptr = 256;
                hx = -hx;
            }
            if (hy < 0)
            {
                ptr |= 0x80;
                hy = -hy;
            }

            if (hx == hy)
            {
                // Equal magnitudes, including (0, 0), read the diagonal bytes at 512..519. ptr has
                // no 0x40 bit here, so ptr >> 6 is 0, 2, 4 or 6.
                it = lookupTable[512 + (ptr >> 6)] & 0xFF;
            }
            else
            {
                if (hy < hx)
                {
                    ptr |= 0x40;
                    tmp = hx;
                    hx = hy;
                    hy = tmp;
                }

                if (hy == 0)
                {
                    it = lookupTable[ptr] & 0xFF;
                }
                else
                {
                    // Here hx < hy, so (hx << 6) / hy is 0..63 and stays inside the 64-entry
                    // segment chosen by ptr.
                    it = lookupTable[(hx << 6) / hy + ptr] & 0xFF;
                }
            }
        }
        catch (Exception e)
        {
        }
        return it;
    }

    // 256-entry sine table in 16.16 fixed point, built from a stored quarter wave
    private static int[] buildSinTable()
    {
        // The chunk holds 64 little-endian 16-bit values. Indices 0..63 read them forward, 64 is
        // fixed at 65536, and 65..127 read them backward, so 65 uses entry 63. Indices 128..255
        // repeat this negated, so index (a + 64) & 255 gives the cosine.
        int[] sinTab = new int[256];
        byte[] sin64Bytes = extractBytes(GameData.archiveData, 6);
        int sinTablePos = 0;
        for (int half = 0; half < 2; half++)
        {
            int step = 2;
            int i = 0;
            int src = 0;
            while (i < 128)
            {
                int value;
                if (i == 64)
                {
                    value = 65536;
                    step = -step;
                }
                else
                {
                    value = sin64Bytes[src + 0] & 0xff | (sin64Bytes[src + 1] & 0xff) << 8;
                }
                if (half == 1)
                    value = -value;
                sinTab[sinTablePos] = value;
                sinTablePos++;
                i++;
                src += step;
            }
        }
        System.gc();
        return sinTab;
    }

    private static Image extractFrame(byte[] buffer, byte[] frames, int length, int frame)
    {
        // Little-endian header: bytes 0..1 give where frame bytes go in buffer, and 4..5 give
        // their length. Frames start at byte 8. buffer is patched in place before its first length
        // bytes are decoded.
        int len = frames[4] & 0xff | (frames[5] & 0xff) << 8;

        System.arraycopy(frames, 8 + len * frame, buffer, frames[0] & 0xff | (frames[1] & 0xff) << 8, len);
        return Image.createImage(buffer, 0, length);
    }

    private static void sortByKey(int len, int[] keys, int[] values)
    {
        // Insertion sort over indices 1..len-1. Index 0 is never read or moved, so callers keep an
        // unsorted entry there.
        for (int i = 2; i < len; i++)
        {
            int key = keys[i];
            int value = values[i];
            int p3;
            for (p3 = i - 1; p3 > 0 && keys[p3] > key; p3--)
            {
                keys[p3 + 1] = keys[p3];
                values[p3 + 1] = values[p3];
            }
            keys[p3 + 1] = key;
            values[p3 + 1] = value;
        }
    }

    private static boolean lineIntersection(int[][] l, int[] result)
    {
        int numerator, denominator, t;

        numerator = (l[3][0] - l[2][0]) * (l[0][1] - l[2][1]) - (l[3][1] - l[2][1]) * (l[0][0] - l[2][0]);
        denominator = (l[3][1] - l[2][1]) * (l[1][0] - l[0][0]) - (l[3][0] - l[2][0]) * (l[1][1] - l[0][1]);

        // Parallel or degenerate lines leave result untouched.
        if (denominator == 0) return false;
        // t is the fraction along l[0] to l[1] in 8.8 fixed point. It is not clamped, so the point
        // may lie on the extended lines. Example: l[0]=(0,0), l[1]=(10,0), l[2]=(5,-5), l[3]=(5,5)
        // give numerator 50, denominator 100, t 128 and result (5, 0).
        t = (numerator << 8) / denominator;
        result[0] = l[0][0] + (t * (l[1][0] - l[0][0]) >> 8);
        result[1] = l[0][1] + (t * (l[1][1] - l[0][1]) >> 8);
        return true;
    }
}
