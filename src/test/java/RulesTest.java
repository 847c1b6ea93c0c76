import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The event rules, on a second GameCanvas of the running MIDlet that no thread
 * drives: the test starts its race with the game's own keys and updates, then
 * moves cars and ticks by hand.
 */
public class RulesTest {

    static Phone phone;

    @BeforeClass
    public static void startPhone() {
        phone = Phone.atMainMenu();
    }

    // Track t set up as startRace does, started with the left soft key, countdown run
    static GameCanvas race(int t) {
        // This canvas gets no thread, so nothing runs unless the test calls it.
        GameCanvas game = new GameCanvas(phone.host, false);
        game.currentTrack = t;
        game.clearEffects();
        game.startRace();
        // The left soft key starts the countdown only from the briefing.
        game.pendingAction = 27;
        game.handleKeyPressed(Phone.SOFT_LEFT, 0);
        // Runs updates until the countdown ends.
        while (game.pendingAction == 24) {
            game.update();
        }
        assertEquals(2, game.pendingAction);
        return game;
    }

    // Puts the car at (x, y) the way the race start does, keeping its armour and ram power
    static void place(Car car, int x, int y) {
        // Spawning resets the car, so its armour and ram power are passed back in.
        car.spawn(x, y, car.playerIndex, 0, 0, 0, car.armor, car.boost);
    }

    // Drives the car from 10 px before the middle of the line straight across it
    static void driveAcross(Car car, int[] line) {
        // Using the line's own angle as the heading drives at a right angle to the line, since
        // heading h points along (sin h, -cos h); & 255 wraps negative angles.
        int h = (int) Math.round(Math.atan2(line[1] - line[3], line[0] - line[2]) * 128 / Math.PI) & 255;
        // Shifting down by 8 gives fractions of 256, so 1.0 = 256.
        int sin = SineTable.values[h] >> 8;
        int cos = SineTable.values[h + 64 & 255] >> 8;
        int segment = car.segment;
        // Steps 10 px back from the midpoint, against the heading: with sin = 256, x is the
        // midpoint + 4 - 10.
        place(car, (line[0] + line[2] >> 1) + 4 - (sin * 10 >> 8), (line[1] + line[3] >> 1) + 4 + (cos * 10 >> 8));
        // Spawning goes through place, so the car's lap progress is put back afterwards.
        car.segment = segment;
        car.heading = h;
        car.speed = 100 << 8;
        car.controls[2] = 1;
        for (int n = 0; n < 6; n++) {
            car.move();
        }
    }

    // Every track of every event kind and style loads with its cars on open road, and runs
    @Test
    public void everyTrackLoadsAndRuns() {
        for (int t = 0; t < Track.trackNames.length; t++) {
            GameCanvas game = race(t);
            Track level = game.level;
            assertTrue(level.pathNodeCount > 0);
            int[] start = new int[8];
            for (int i = 0; i < 4; i++) {
                Car car = game.cars[i];
                assertFalse("track " + t + " car " + i, level.isInZone3(level.tileAt(car.posX, car.posY)));
                start[i * 2] = car.posX;
                start[i * 2 + 1] = car.posY;
            }
            // The race is set to paused; the ticks below are driven by hand.
            game.pendingAction = 23;
            for (int n = 0; n < 40; n++) {
                game.tickRace();
            }
            int moved = 0;
            // Only rivals are checked, since no keys drive the player.
            for (int i = 1; i < 4; i++) {
                if (game.cars[i].posX != start[i * 2] || game.cars[i].posY != start[i * 2 + 1]) {
                    moved++;
                }
            }
            assertTrue("track " + t, moved > 0);
        }
    }

    // Race: the grid ranks 1..4, lines count only in order, the first across ranks first,
    // line 0 ends a lap, lap 3 the race
    @Test
    public void raceLinesLapsAndRanking() {
        GameCanvas game = race(0);
        // positions[i] is the rank of car i.
        assertArrayEquals(new byte[] {1, 2, 3, 4}, game.positions);
        int[][] lines = game.level.startPositions;
        Car first = game.cars[1];
        Car second = game.cars[2];
        driveAcross(first, lines[2]);
        assertEquals(1, first.segment);
        driveAcross(first, lines[1]);
        assertEquals(2, first.segment);
        // Car 1 now ranks first and the player second.
        assertArrayEquals(new byte[] {2, 1, 3, 4}, game.positions);
        driveAcross(second, lines[1]);
        // Car 2 reached segment 2 after car 1, so it ranks second and the player falls to third.
        assertArrayEquals(new byte[] {3, 1, 2, 4}, game.positions);
        // shownPositions changes only in updatePositions.
        game.updatePositions();
        assertEquals(3, game.shownPositions[0]);

        first.segment = 0;
        driveAcross(first, lines[0]);
        assertEquals(2, game.laps[1]);
        assertEquals(1, first.segment);
        assertEquals(2, game.pendingAction);
        game.laps[1] = 3;
        first.segment = 0;
        driveAcross(first, lines[0]);
        assertEquals("a rival finished: lost", 15, game.pendingAction);
    }

    // Collisions damage both cars; a car is wrecked at 128; the last one running wins the derby
    @Test
    public void derbyDamageAndWrecks() {
        GameCanvas game = race(2);
        Car player = game.cars[0];
        Car rival = game.cars[1];
        // the player runs at speed into a parked rival 20 px ahead (two moves a tick)
        int sin = SineTable.values[player.heading] >> 8;
        int cos = SineTable.values[player.heading + 64 & 255] >> 8;
        player.speed = 250 << 8;
        // Velocity is speed along the heading, with y negated as in (sin h, -cos h).
        player.velX = player.speed * sin >> 8;
        player.velY = -(player.speed * cos >> 8);
        place(rival, player.posX + (sin * 20 >> 8), player.posY - (cos * 20 >> 8));
        // A stuck car stays where it is placed.
        rival.stuck = true;
        game.tickRace();
        assertEquals(1, player.crashed);
        // A hit at speed does at least 13 - 1 - armour damage.
        assertTrue("rammed at speed", rival.damage >= 13 - 1 - rival.armor);
        assertEquals(12, rival.bounceCooldown);

        // At 127 the car still runs; 128 wrecks it.
        rival.damage = 127;
        game.cars[2].damage = 128;
        game.cars[3].damage = 128;
        game.tickRace();
        assertTrue(rival.active);
        assertFalse(game.cars[2].active);
        // One rival still runs, so the race goes on.
        assertEquals(2, game.pendingAction);
        rival.damage = 128;
        game.tickRace();
        assertEquals("all rivals wrecked: won", 14, game.pendingAction);

        // a rival rolling to a stop (under one speed unit after its two moves) into the parked player
        GameCanvas slow = race(2);
        Car rolling = slow.cars[1];
        // Placed 3 px to the right, overlapping the player.
        place(rolling, slow.cars[0].posX + 3, slow.cars[0].posY);
        rolling.stuck = true;
        // 1400 is about 5.47 speed units in 1/256 steps.
        rolling.speed = 1400;
        slow.tickRace();
        assertEquals(1, rolling.crashed);
    }

    // The random bonus box gives by the tick it is taken on: cash, fuel, repair or ram power
    @Test
    public void randomBonusBoxGivesFuel() {
        GameCanvas game = race(0);
        Car player = game.cars[0];
        Bonus box = game.level.bonuses[0];
        box.kind = 0;
        // Placed at the middle of the box.
        place(player, box.x + 8, box.y + 8);
        // The tick count decides what a random box gives; 2 gives fuel.
        game.raceTicks = 2;
        player.move();
        assertEquals(-1, box.kind);
        assertEquals(100, player.fuel);
    }

    // Pedestrians walk every way: right, left, down and up
    @Test
    public void pedestriansWalkEveryWay() {
        GameCanvas game = race(5);
        Rival[] rivals = game.level.rivals;
        boolean[] ways = new boolean[4];
        // 300 updates give every pedestrian time to turn.
        for (int n = 0; n < 300; n++) {
            int[] old = new int[rivals.length * 2];
            for (int i = 0; i < rivals.length; i++) {
                old[i * 2] = rivals[i].x;
                old[i * 2 + 1] = rivals[i].y;
            }
            game.level.update(game.random, game.cars, 4);
            for (int i = 0; i < rivals.length; i++) {
                ways[0] |= rivals[i].x > old[i * 2];
                ways[1] |= rivals[i].x < old[i * 2];
                ways[2] |= rivals[i].y > old[i * 2 + 1];
                ways[3] |= rivals[i].y < old[i * 2 + 1];
            }
        }
        assertArrayEquals(new boolean[] {true, true, true, true}, ways);
    }

    // Tag: the special object makes a car "it", its time counts, a collision passes it on
    @Test
    public void tagObjectTimeAndPassing() {
        GameCanvas game = race(3);
        Car player = game.cars[0];
        Car rival = game.cars[1];
        place(player, game.level.specialPos[0], game.level.specialPos[1]);
        player.move();
        // Two moves are needed to reach the object.
        player.move();
        assertTrue(player.isIt);
        game.tickRace();
        // One tick counts 164 ms.
        assertTrue(player.timer >= 164);

        place(rival, player.posX + 3, player.posY);
        rival.stuck = true;
        game.tickRace();
        assertTrue(rival.isIt);
        assertFalse(player.isIt);
        // Passing "it" on gives the new car a cooldown of 20.
        assertEquals(20, rival.itCooldown);

        // 89900 + 164 passes 90 s within one tick.
        rival.timer = 89900;
        game.tickRace();
        assertEquals("a rival was it for 90 s: lost", 15, game.pendingAction);
    }

    // Wrecking the two target cars wins even while the team mate runs
    @Test
    public void targetCarsWreckedWins() {
        GameCanvas game = race(9);
        // Cars 2 and 3 are the targets and start parked.
        assertTrue(game.cars[2].stuck && game.cars[3].stuck);
        game.cars[2].damage = 128;
        game.tickRace();
        assertEquals(2, game.pendingAction);
        game.cars[3].damage = 128;
        game.tickRace();
        assertEquals(14, game.pendingAction);
    }

    // Hunt: clocks run down unless frozen, pedestrians add time, the last clock running wins
    @Test
    public void huntClocks() {
        GameCanvas game = race(5);
        Car player = game.cars[0];
        assertEquals(60000, player.timer);
        game.tickRace();
        // Each tick takes 164 ms off the clock.
        assertEquals(60000 - 164, player.timer);
        // While freezeTimer runs, the clocks do not count down.
        game.freezeTimer = 50000;
        game.tickRace();
        assertEquals(60000 - 164, player.timer);
        player.score = 5000;
        player.move();
        // A move adds the score to the clock: 60000 - 164 + 5000 = 65000 - 164.
        assertEquals(65000 - 164, player.timer);

        for (int i = 1; i < 4; i++) {
            // 100 ms is less than one tick, so every rival's clock runs out on the next tick.
            game.cars[i].timer = 100;
        }
        game.freezeTimer = 0;
        game.tickRace();
        assertEquals("the rivals' time ran out: won", 14, game.pendingAction);

        GameCanvas lost = race(5);
        lost.cars[0].timer = 100;
        lost.tickRace();
        assertEquals(15, lost.pendingAction);
    }

    // Collect: a pickup taken counts, most pickups when the player's clock runs out wins
    @Test
    public void collectProgress() {
        GameCanvas game = race(6);
        Car player = game.cars[0];
        Pickup pickup = game.level.pickups[0];
        // Placed at the middle of the pickup.
        place(player, pickup.x + 4, pickup.y + 4);
        game.raceTicks = 1;
        player.move();
        assertEquals(1, player.progress);
        assertEquals(-1, pickup.kind);

        game.cars[2].progress = 5;
        player.timer = 100;
        game.tickRace();
        assertEquals("a rival has more: lost", 15, game.pendingAction);
        // After the loss, the camera follows car 2, the car with the most pickups.
        assertEquals(2, game.followedCar);
    }
}
