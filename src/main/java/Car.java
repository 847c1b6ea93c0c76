import javax.microedition.lcdui.Graphics;

public class Car {

    // ========== Static Car Configuration Tables ==========
    // Base of stat row 0 (top speed) per car type, shown against 60..145
    public static final int[] bodyBars = {80, 95, 70, 100};

    // Base of stat row 1 (acceleration) per car type, shown against 75..135
    public static final int[] trimBars = {85, 80, 90, 75};

    // Base of stat row 2 (handling and grip) per car type, shown against 60..120
    public static final int[] wheelBars = {70, 65, 75, 60};

    // Frame size in the car sheet (16 frames of 12x12, one per 16 heading units)
    private static final int FRAME = 12;

    // Sub-pixel distance (1/256 px) per move for one unit of velocity (<< 8 scale):
    // a speed of 100 << 8 covers 1300/256 = 5 px a move, 62 px a second
    private static final int MOVE_SCALE = 13;

    // Speed lost per move while rolling without throttle
    private static final int DRAG = 600;

    // Milliseconds per move (two moves per 164 ms tick)
    private static final int MOVE_MS = 82;

    // ========== Position and Motion ==========
    // Centre of the car in world pixels
    public int posX;
    public int posY;

    // Centre in 1/256 px (kept in step with posX/posY)
    private int subX;
    private int subY;

    // Heading 0..255: 0 up, 64 right, 128 down, 192 left
    public int heading;

    // Signed speed along the heading; top speed is the speed stat << 8
    public int speed;

    // Actual velocity (same scale as speed); follows heading * speed at the grip rate
    public int velX;
    public int velY;

    // 0 left, 1 right, 2 accelerate (keys for car 0, chooseTarget for the others)
    public byte[] controls = new byte[3];

    // Front [0] and rear [1] wheel positions in world pixels
    public int[] wheelX = new int[2];
    public int[] wheelY = new int[2];

    // ========== State Read and Written by GameCanvas and Track ==========
    public int playerIndex;
    public boolean active;
    public int damage;          // 0..128, wrecked at 128
    public int armor;           // subtracted from damage taken
    public int boost;           // ram power added to damage dealt
    public int boostTimer;
    public int slowTimer;
    public int bounceCooldown;  // moves until the next car collision may count
    public int itCooldown;      // moves until "it" can be passed on again
    public int announceTimer;   // ms until a collision may vibrate again
    public boolean announced;
    public int crashed;
    public boolean spinOut;     // kind 2: touched the special object; kind 3: player's team
    public int spinTimer;       // moves left spinning
    public boolean stuck;       // kind 3 target cars: they do not drive
    public boolean isIt;        // kind 2
    public int timer;           // ms
    public int progress;        // kind 5: pickups taken
    public int score;           // kinds 4 and 5: bonus ms, moved into timer
    public int cash;
    public int fuel;
    public int penalty;         // moves of lowered top speed (slow-down bonus)
    public int penaltyFlag;
    public int lapTimer;        // pedestrian combo window (Track)
    public int lapState;
    public int lapCount;
    public int segment;         // kind 0: next line to cross

    // ========== Stats ==========
    private int carType;
    private SpriteImage sheet;
    private int topSpeed;       // speed units
    private int accel;          // speed units per move
    private int turnRate;       // heading units per move
    private int grip;           // /256 of the velocity error corrected per move
    private int baseBoost;      // boost given at spawn; bonus boost decays to it
    private boolean rough;      // last move ended on rough ground

    // ========== AI State ==========
    private int steerLimit;     // largest turn per move the AI asked for
    private int waypoint;       // path node being driven to (-1 none)
    private int waypointSegment;
    private int fleeIndex;      // kind 2: trackCenters entry the "it" car drives to
    private int stallTicks;     // ticks spent nearly still while trying to drive
    private int reverseTicks;   // ticks left backing away from a wall
    private int reverseSide;    // control used while backing away
    private int detourNode;     // path node driven to after backing away (-1 none)
    private int detourTicks;
    private boolean wasIt;      // kind 2: was "it" at the last tick
    private int holdTicks;      // kind 2: ticks to wait after losing "it"
    private final int[] aim = new int[2]; // routeTo's answer

    public GameCanvas game;

    // ========== Initialisation ==========
    public Car(GameCanvas game) {
        this.game = game;
        active = false;
        waypoint = -1;
    }

    // Loads the sheet (game.arc entry 1 + carType) and remembers the car type
    public final void placeOnTrack(int carType) {
        // & 3 keeps the index within the four-entry stat tables.
        this.carType = carType & 3;
        sheet = game.resources.loadSprite((byte) 1, (byte) (1 + this.carType));
    }

    // Puts the car at (x, y) with its stats and resets all race state
    public final void spawn(int x, int y, int playerIndex, int s0, int s1, int s2, int s3, int s4) {
        Track level = game.level;
        int kind = Track.trackKinds[level.trackIndex];

        this.playerIndex = playerIndex;
        posX = x;
        posY = y;
        // +128 puts the car in the middle of its pixel; subX >> 8 gives back x.
        subX = (x << 8) + 128;
        subY = (y << 8) + 128;
        speed = 0;
        velX = 0;
        velY = 0;
        controls[0] = 0;
        controls[1] = 0;
        controls[2] = 0;

        // Stats: speed and acceleration in speed units, handling sets turn rate and grip
        int topStat = clamp(bodyBars[carType] + s0, 40, 150);
        int accelStat = clamp(trimBars[carType] + s1, 40, 200);
        int handling = clamp(wheelBars[carType] + s2, 30, 240);
        // Stat 100 gives topSpeed 25600; accel 85 * 12 = 1020 a move reaches it from 0 in 26
        // moves.
        topSpeed = topStat << 8;
        accel = accelStat * 12;
        // Handling 70 turns 4 + 5 = 9 units a move, with grip 110/256.
        turnRate = Math.min(20, 4 + handling / 12);
        grip = Math.min(240, 40 + handling);
        armor = s3;
        boost = s4;
        baseBoost = s4;

        active = true;
        damage = 0;
        boostTimer = 0;
        slowTimer = 0;
        bounceCooldown = 0;
        itCooldown = 0;
        announceTimer = 0;
        // true lets the first collision vibrate at once.
        announced = true;
        crashed = 0;
        spinOut = false;
        spinTimer = 0;
        stuck = false;
        isIt = false;
        progress = 0;
        score = 0;
        cash = 0;
        fuel = 0;
        penalty = 0;
        penaltyFlag = 0;
        lapTimer = 0;
        lapState = 0;
        lapCount = 0;
        rough = false;

        steerLimit = turnRate;
        waypoint = -1;
        waypointSegment = -1;
        fleeIndex = playerIndex;
        stallTicks = 0;
        reverseTicks = 0;
        reverseSide = 0;
        detourNode = -1;
        detourTicks = 0;
        wasIt = false;
        holdTicks = 0;

        // Timers: kind 4 counts every car down from 60 s, kind 5 car 0's clock,
        // kind 2 counts the time a car is "it" up from 0
        if (kind == 4 || kind == 5) {
            timer = 60000;
        } else {
            timer = 0;
        }

        if (kind == 0) {
            // Cars start on line 0, the next one to cross is line 1
            segment = 1;
            heading = startHeading(level);
        } else {
            segment = 0;
            // Other kinds face the map centre.
            heading = headingTo((level.mapPixelWidth >> 1) - x, (level.mapPixelHeight >> 1) - y);
        }
        updateWheels();
    }

    // Heading along the road at the start line: across line 0, toward the next path node
    private final int startHeading(Track level) {
        int[] line = level.startPositions[0];
        // Addition binds tighter than the shift, so this is the midpoint (a + b) / 2; the same
        // holds for the other "+ ... >> 1" sums in this class.
        int midX = line[0] + line[2] >> 1;
        int midY = line[1] + line[3] >> 1;
        // (dy, -dx) of the line is a perpendicular to it; below it is turned to point the way the
        // road goes.
        int acrossX = line[3] - line[1];
        int acrossY = -(line[2] - line[0]);

        // Where the road goes: the path node after the start, or else line 1
        int aheadX = (level.startPositions[1][0] + level.startPositions[1][2] >> 1) - midX;
        int aheadY = (level.startPositions[1][1] + level.startPositions[1][3] >> 1) - midY;
        int n = level.pathNodeCount;
        if (n > 0) {
            int from = level.trackCenters[0];
            int next = nextNode(level, from, level.trackCenters[1]);
            if (next >= 0 && next != from) {
                int nx = nodeX(level, next) - midX;
                int ny = nodeY(level, next) - midY;
                if (Math.abs(nx) + Math.abs(ny) > 8) {
                    aheadX = nx;
                    aheadY = ny;
                }
            }
        }
        // A line with both ends equal has no perpendicular, so the road direction is used as is.
        if (acrossX == 0 && acrossY == 0) {
            return headingTo(aheadX, aheadY);
        }
        // A negative dot product means the perpendicular points back against the road, so it is
        // flipped.
        if (acrossX * aheadX + acrossY * aheadY < 0) {
            acrossX = -acrossX;
            acrossY = -acrossY;
        }
        return headingTo(acrossX, acrossY);
    }

    // ========== Movement ==========

    // One physics step (called twice per tick)
    public final void move() {
        // Counters
        if (bounceCooldown > 0) bounceCooldown--;
        if (itCooldown > 0) itCooldown--;
        if (lapTimer > 0) lapTimer--;
        if (slowTimer > 0) slowTimer--;
        if (boostTimer > 0) boostTimer--;
        if (penalty > 0) {
            penalty--;
            if (penalty == 0) {
                penaltyFlag = 0;
            }
        }
        if (announceTimer > 0) {
            // The timer is in ms, so each move takes 82 off.
            announceTimer -= MOVE_MS;
            if (announceTimer <= 0) {
                announceTimer = 0;
                announced = true;
            }
        }
        // Bonus ram power wears off
        if (boost > baseBoost) boost--;

        // Damage is held at 128 and the car stops.
        if (damage >= 128) {
            damage = 128;
            active = false;
        }
        if (!active) {
            speed = 0;
            velX = 0;
            velY = 0;
            return;
        }

        Track level = game.level;
        int kind = Track.trackKinds[level.trackIndex];

        // Tag: the car that touched the special object becomes "it"
        if (kind == 2 && spinOut) {
            // spinOut only flags the touch here; it is cleared once turned into isIt.
            spinOut = false;
            isIt = true;
        }
        // Bonus time won by pedestrians and time bonuses goes to the clock
        if ((kind == 4 || kind == 5) && score != 0) {
            // score holds bonus ms and is moved over whole each move.
            timer += score;
            score = 0;
        }

        int oldX = posX;
        int oldY = posY;
        int oldSubX = subX;
        int oldSubY = subY;
        int oldHeading = heading;

        // Steering
        boolean driving = spinTimer == 0 && !stuck;
        if (spinTimer > 0) {
            spinTimer--;
            // Addition binds before &, so this wraps: 24 units a move spins a full turn in about
            // 11 moves.
            heading = heading + 24 & 255;
        } else if (!stuck) {
            int turn = turnRate;
            // Computer cars turn at most steerLimit, set by steerTo; car 0 always uses turnRate.
            if (playerIndex != 0 && steerLimit < turn) {
                turn = steerLimit;
            }
            if (controls[0] != 0) heading = heading - turn & 255;
            if (controls[1] != 0) heading = heading + turn & 255;
        }

        // Throttle: slow-down bonus and rough ground lower the top speed
        int limit = topSpeed;
        // Halved, then 5/8 on rough ground: 25600 becomes 12800, then 8000.
        if (penalty > 0) limit = limit >> 1;
        if (rough) limit = limit * 5 >> 3;
        int target = 0;
        if (driving && reverseTicks > 0) {
            // Backing away runs at a quarter of full top speed, ignoring the penalty and rough
            // ground.
            target = -(topSpeed >> 2);
        } else if (driving && controls[2] != 0) {
            target = limit;
        }
        if (speed < target) {
            speed = Math.min(speed + accel, target);
        } else if (speed > target) {
            // Slows by at least DRAG, or by an eighth of the gap when larger: from 25600 to 0 the
            // first step is 3200, near 0 it is 600. Taking the max with target keeps it from
            // passing the target.
            speed = Math.max(speed - Math.max(DRAG, speed - target >> 3), target);
        }

        // Velocity follows the heading at the grip rate
        int sin = SineTable.values[heading] >> 8;
        int cos = SineTable.values[heading + 64 & 255] >> 8;
        int wantX = speed * sin >> 8;
        int wantY = -(speed * cos >> 8);
        int g = spinTimer > 0 ? grip >> 2 : grip;
        // Closes g/256 of the gap each move: grip 110 and a gap of 25600 closes 11000. Spinning
        // quarters the grip, so the car slides.
        velX += (wantX - velX) * g >> 8;
        velY += (wantY - velY) * g >> 8;
        // The shifted step can drop to 0 for a small positive gap (gap * g < 256), so within 64
        // units velocity is set outright and cannot stay just short of wantX.
        if (Math.abs(wantX - velX) < 64) velX = wantX;
        if (Math.abs(wantY - velY) < 64) velY = wantY;

        // Integrate, inside the map
        subX = clamp(subX + (velX * MOVE_SCALE >> 8), 6 << 8, (level.mapPixelWidth - 7) << 8);
        subY = clamp(subY + (velY * MOVE_SCALE >> 8), 6 << 8, (level.mapPixelHeight - 7) << 8);
        posX = subX >> 8;
        posY = subY >> 8;
        updateWheels();

        // Pickups near the car before the check (kind 5 counts the ones taken)
        int near = kind == 5 ? pickupsNear(level) : 0;

        // A result of 0 or more is a wall direction, -2 rough ground.
        int answer = level.resolveCollisions(this, playerIndex == 0);
        rough = false;
        if (answer >= 0) {
            // Wall: undo the step, turn to the given 8-way direction, lose most speed
            subX = oldSubX;
            subY = oldSubY;
            posX = oldX;
            posY = oldY;
            if (speed > 0) {
                // The answer is one of 8 directions, 32 heading units apart: 2 gives 64, facing
                // right.
                heading = answer << 5 & 255;
                speed = speed / 4;
            } else if (speed < 0) {
                // The rear hit: the rear turns to that direction
                heading = (answer << 5) + 128 & 255;
                speed = speed / 4;
            } else {
                // Standing still, the heading this move steered to is dropped as well.
                heading = oldHeading;
            }
            velX = 0;
            velY = 0;
            updateWheels();
        } else {
            if (answer == -2) {
                // Rough ground
                rough = true;
                speed -= speed >> 4;
            }
            // Drifting sideways into a wall (Track tests the wheels only): undo the step
            if (level.isInZone3(level.tileAt(posX, posY)) && !level.isInZone3(level.tileAt(oldX, oldY))) {
                subX = oldSubX;
                subY = oldSubY;
                posX = oldX;
                posY = oldY;
                velX = 0;
                velY = 0;
                speed = speed / 2;
                updateWheels();
            }
        }

        if (kind == 5) {
            progress += near - pickupsNear(level);
        }

        // Race: cross the lines in order, line 0 ends a lap
        if (kind == 0 && game.pendingAction == 2) {
            // The same +4 offset is added to the AI's aim at this line in chooseTarget.
            int[] line = level.startPositions[segment];
            if (crossesLine(oldX, oldY, posX, posY, line[0] + 4, line[1] + 4, line[2] + 4, line[3] + 4)) {
                game.updateRanking(playerIndex);
                if (segment == 0) {
                    game.addLap(playerIndex);
                    // endRace is called once game.laps for this car goes above 3.
                    if (game.laps[playerIndex] > 3) {
                        game.endRace(playerIndex);
                    }
                }
                segment = (segment + 1) % 6;
            }
        }
    }

    // Front and rear wheels 4 px ahead of and behind the centre
    private final void updateWheels() {
        int dx = alongX(heading, 4);
        int dy = alongY(heading, 4);
        wheelX[0] = posX + dx;
        wheelY[0] = posY + dy;
        wheelX[1] = posX - dx;
        wheelY[1] = posY - dy;
    }

    // Pickups still on the track within Track's reach of the car (only checked on odd ticks)
    private final int pickupsNear(Track level) {
        // Both calls within one move() see the same raceTicks, so on even ticks the difference is
        // 0 and progress stays put.
        if ((game.raceTicks & 1L) == 0L) {
            return 0;
        }
        int count = 0;
        for (int i = 0; i < level.pickupCount; i++) {
            Pickup p = level.pickups[i];
            // Within 12 px on both axes: a 23 by 23 px square.
            if (p.kind != -1 && Math.abs(posX - p.x) < 12 && Math.abs(posY - p.y) < 12) {
                count++;
            }
        }
        return count;
    }

    // True when the step (ax,ay)-(bx,by) crosses the line
    private final boolean crossesLine(int ax, int ay, int bx, int by, int x1, int y1, int x2, int y2) {
        int d1 = cross(x1, y1, x2, y2, ax, ay);
        int d2 = cross(x1, y1, x2, y2, bx, by);
        int d3 = cross(ax, ay, bx, by, x1, y1);
        int d4 = cross(ax, ay, bx, by, x2, y2);
        // Each segment must straddle or touch the other; the last test drops a step lying along
        // the line, where all four products are 0.
        return (d1 <= 0 && d2 >= 0 || d1 >= 0 && d2 <= 0) && (d3 <= 0 && d4 >= 0 || d3 >= 0 && d4 <= 0)
                && (d1 != 0 || d2 != 0);
    }

    // Cross product of (b - a) and (p - a)
    private static int cross(int ax, int ay, int bx, int by, int px, int py) {
        return (bx - ax) * (py - ay) - (by - ay) * (px - ax);
    }

    // ========== AI ==========

    // Sets controls[0..2] for a computer car
    public final void chooseTarget(Car[] cars) {
        controls[0] = 0;
        controls[1] = 0;
        controls[2] = 0;
        if (!active || stuck) {
            return;
        }
        Track level = game.level;
        int kind = Track.trackKinds[level.trackIndex];

        // Tag: after losing "it", back off and wait a moment instead of tagging straight back
        if (wasIt && !isIt) {
            // The 12 held ticks start only after the 3 ticks of backing up, since reversing
            // returns first.
            holdTicks = 12;
            reverseTicks = 3;
            // nextInt() & 1 is 0 or 1 even for negative values, picking the left or right control.
            reverseSide = game.random.nextInt() & 1;
        }
        wasIt = isIt;

        // Backing away from a wall
        if (reverseTicks > 0) {
            reverseTicks--;
            controls[reverseSide] = 1;
            steerLimit = turnRate;
            return;
        }
        if (holdTicks > 0) {
            holdTicks--;
            return;
        }

        int aimX = posX;
        int aimY = posY;
        Car prey = null;
        switch (kind) {
            case 0: {
                // Race: follow the path to the node nearest the next line, then the line
                int[] line = level.startPositions[segment];
                aimX = (line[0] + line[2] >> 1) + 4;
                aimY = (line[1] + line[3] >> 1) + 4;
                int n = level.pathNodeCount;
                int goal = level.trackCenters[segment];
                if (n > 0 && goal >= 0) {
                    // Just crossed a line: the old goal node is behind, go on from it
                    if (waypointSegment != segment) {
                        // When the waypoint is the old line's goal node, step past it toward the
                        // new goal.
                        if (waypointSegment >= 0 && waypoint == level.trackCenters[waypointSegment]) {
                            waypoint = nextNode(level, waypoint, goal);
                        }
                        waypointSegment = segment;
                    }
                    // Lost the way (knocked off, backed away): start again from the nearest node
                    if (waypoint < 0 || distanceTo(nodeX(level, waypoint), nodeY(level, waypoint)) > 128) {
                        waypoint = nextNode(level, level.findNearestPath(posX, posY), goal);
                    }
                    // Reached the waypoint, or already nearer the node after it
                    if (waypoint >= 0 && waypoint != goal) {
                        int wx = nodeX(level, waypoint);
                        int wy = nodeY(level, waypoint);
                        int after = nextNode(level, waypoint, goal);
                        // Within 16 px the waypoint counts as reached.
                        if (distanceTo(wx, wy) < 16) {
                            waypoint = after;
                        } else if (after >= 0 && after != waypoint && distanceTo(nodeX(level, after), nodeY(level, after))
                                < GameCanvas.distanceApprox(wx, wy, nodeX(level, after), nodeY(level, after))) {
                            waypoint = after;
                        }
                    }
                    // Once the waypoint is the goal node, the aim stays on the line's midpoint.
                    if (waypoint >= 0 && waypoint != goal) {
                        aimX = nodeX(level, waypoint);
                        aimY = nodeY(level, waypoint);
                    }
                }
                break;
            }
            case 1:
                // Derby: ram the nearest car
                prey = nearestCar(cars, false);
                break;
            case 2: {
                // Tag: get the special object, keep away when "it", chase "it" otherwise
                Car it = null;
                // The last flagged car in index order wins; only the first four entries are read.
                for (int i = 0; i < 4; i++) {
                    if (cars[i].isIt) {
                        it = cars[i];
                    }
                }
                if (it == this) {
                    int n = level.pathNodeCount;
                    if (n > 0) {
                        int goal = level.trackCenters[fleeIndex];
                        if (goal < 0 || distanceTo(nodeX(level, goal), nodeY(level, goal)) < 24) {
                            // Moves to the next of the six trackCenters entries when within 24 px
                            // of the current one or when it is negative; each car starts at its
                            // own entry.
                            fleeIndex = (fleeIndex + 1) % 6;
                            goal = level.trackCenters[fleeIndex];
                        }
                        if (goal >= 0) {
                            int[] aim = routeTo(level, nodeX(level, goal), nodeY(level, goal), goal);
                            aimX = aim[0];
                            aimY = aim[1];
                        }
                    }
                } else if (it != null && it.active) {
                    prey = it;
                } else if (!level.specialHit) {
                    int[] aim = routeTo(level, level.specialPos[0], level.specialPos[1], -1);
                    aimX = aim[0];
                    aimY = aim[1];
                } else {
                    prey = nearestCar(cars, false);
                }
                break;
            }
            case 3:
                // The player's team mate rams the two parked cars
                prey = nearestCar(cars, true);
                break;
            case 4: {
                // Hunt the nearest pedestrian
                Rival best = null;
                int bestDist = 0;
                for (int i = 0; i < 32; i++) {
                    Rival r = level.rivals[i];
                    if (r.active) {
                        int d = distanceTo(r.x + 4, r.y + 4);
                        if (best == null || d < bestDist) {
                            best = r;
                            bestDist = d;
                        }
                    }
                }
                if (best != null) {
                    int tx = best.wide ? best.x + 7 : best.x + 4;
                    int ty = best.wide ? best.y + 6 : best.y + 4;
                    int[] aim = routeTo(level, tx, ty, best.pathIndex);
                    aimX = aim[0];
                    aimY = aim[1];
                }
                break;
            }
            case 5: {
                // Drive to the nearest pickup
                Pickup best = null;
                int bestDist = 0;
                for (int i = 0; i < level.pickupCount; i++) {
                    Pickup p = level.pickups[i];
                    if (p.kind != -1) {
                        int d = distanceTo(p.x + 4, p.y + 4);
                        if (best == null || d < bestDist) {
                            best = p;
                            bestDist = d;
                        }
                    }
                }
                if (best != null) {
                    int[] aim = routeTo(level, best.x + 4, best.y + 4, -1);
                    aimX = aim[0];
                    aimY = aim[1];
                }
                break;
            }
        }
        if (prey != null) {
            int[] aim = routeTo(level, prey.posX, prey.posY, -1);
            aimX = aim[0];
            aimY = aim[1];
        }

        // After backing away from a wall, go round it by a path node
        if (detourTicks > 0 && kind != 0) {
            detourTicks--;
            if (detourNode >= 0 && distanceTo(nodeX(level, detourNode), nodeY(level, detourNode)) > 24) {
                aimX = nodeX(level, detourNode);
                aimY = nodeY(level, detourNode);
            } else {
                detourTicks = 0;
            }
        }

        // The aim stays on the car when there is nothing to reach, for example no pickups,
        // pedestrians or other active cars left.
        if (aimX == posX && aimY == posY) {
            // Nothing to drive to
            stallTicks = 0;
            return;
        }
        steerTo(aimX, aimY);

        // Nearly still while driving (against a wall): back away for a moment
        if (Math.abs(speed) < 6 << 8 && spinTimer == 0) {
            if (++stallTicks > 8) {
                stallTicks = 0;
                reverseTicks = 5;
                reverseSide = game.random.nextInt() & 1;
                // Kind 0 picks its waypoint again from the nearest node.
                waypoint = -1;
                detourNode = nodeAwayFrom(level, 40);
                detourTicks = 20;
            }
        } else {
            stallTicks = 0;
        }
    }

    // Turns toward the point and accelerates unless the turn is sharp
    private final void steerTo(int x, int y) {
        int want = headingTo(x - posX, y - posY);
        // Wraps the difference into -128..127 so the car turns the short way: want 10, heading 250
        // gives (10 - 250 + 128) & 255 = 144, minus 128 = 16, a right turn.
        int diff = (want - heading + 128 & 255) - 128;
        if (diff > 2) {
            controls[1] = 1;
        } else if (diff < -2) {
            controls[0] = 1;
        }
        // Two moves per tick: turn at most half the difference in each
        steerLimit = Math.max(1, Math.abs(diff) + 1 >> 1);
        // More than 64 units (90 degrees) off while above half top speed: coast through the turn.
        if (Math.abs(diff) > 64 && speed > topSpeed >> 1) {
            controls[2] = 0;
        } else {
            controls[2] = 1;
        }
    }

    // Where to drive to reach (x, y): straight when near, else along the path: the nearest
    // node, or the node after it once that node is reached or passed
    private final int[] routeTo(Track level, int x, int y, int goal) {
        // One shared array: callers read it at once, and the next call overwrites it.
        int[] aim = this.aim;
        aim[0] = x;
        aim[1] = y;
        int n = level.pathNodeCount;
        // Within 96 px, or with fewer than 2 nodes, the aim is the point itself.
        if (n > 1 && distanceTo(x, y) > 96) {
            int from = level.findNearestPath(posX, posY);
            if (goal < 0 || goal >= n) {
                // An out-of-range goal falls back to the node nearest the target.
                goal = level.findNearestPath(x, y);
            }
            if (from >= 0 && goal >= 0 && from != goal) {
                int fx = nodeX(level, from);
                int fy = nodeY(level, from);
                int next = nextNode(level, from, goal);
                if (next >= 0) {
                    int nx = nodeX(level, next);
                    int ny = nodeY(level, next);
                    // Moves on to the following node when within 24 px of the nearest one, or when
                    // already nearer the following node than the nearest node is.
                    if (distanceTo(fx, fy) < 24 || distanceTo(nx, ny) < GameCanvas.distanceApprox(fx, fy, nx, ny)) {
                        fx = nx;
                        fy = ny;
                    }
                }
                aim[0] = fx;
                aim[1] = fy;
            }
        }
        return aim;
    }

    // Nearest active other car (only parked ones when parkedOnly)
    private final Car nearestCar(Car[] cars, boolean parkedOnly) {
        Car best = null;
        int bestDist = 0;
        for (int i = 0; i < 4; i++) {
            Car c = cars[i];
            if (c != this && c.active && (!parkedOnly || c.stuck)) {
                int d = distanceTo(c.posX, c.posY);
                if (best == null || d < bestDist) {
                    best = c;
                    bestDist = d;
                }
            }
        }
        return best;
    }

    // Nearest path node at least the given distance away (-1 when there are none)
    private final int nodeAwayFrom(Track level, int minDist) {
        int best = -1;
        int bestDist = 0;
        for (int i = 0; i < level.pathNodeCount; i++) {
            int d = distanceTo(nodeX(level, i), nodeY(level, i));
            if (d >= minDist && (best < 0 || d < bestDist)) {
                best = i;
                bestDist = d;
            }
        }
        return best;
    }

    // Next node on the way from node to goal (goal itself when there)
    private static int nextNode(Track level, int node, int goal) {
        int n = level.pathNodeCount;
        if (node < 0 || node >= n || goal < 0 || goal >= n) {
            return -1;
        }
        if (node == goal) {
            return goal;
        }
        // pathAdjacency is an n by n table, row node and column goal, holding the next node;
        // entries outside 0..n-1 mean no way.
        int next = level.pathAdjacency[node * n + goal];
        if (next < 0 || next >= n) {
            return -1;
        }
        return next;
    }

    // Pixel centre of a path node
    private static int nodeX(Track level, int node) {
        // Path points are in 8 px tiles and +4 is the tile centre: tile 3 gives 28.
        return (level.pathPoints[node << 1] << 3) + 4;
    }

    private static int nodeY(Track level, int node) {
        return (level.pathPoints[(node << 1) + 1] << 3) + 4;
    }

    private final int distanceTo(int x, int y) {
        return GameCanvas.distanceApprox(posX, posY, x, y);
    }

    // Heading (0..255) pointing along (dx, dy): the sine table direction closest to it
    public static int headingTo(int dx, int dy) {
        // Halving until both are at most 4096 keeps dot() in int range: 4096 times a 65536-scaled
        // sine is 2^28, so the two terms stay below 2^31. Halving both keeps the direction.
        while (Math.abs(dx) > 4096 || Math.abs(dy) > 4096) {
            dx >>= 1;
            dy >>= 1;
        }
        if (dx == 0 && dy == 0) {
            return 0;
        }
        // Best of 16 directions, then halve the step
        int best = 0;
        int bestDot = dot(dx, dy, 0);
        for (int h = 16; h < 256; h += 16) {
            int d = dot(dx, dy, h);
            if (d > bestDot) {
                bestDot = d;
                best = h;
            }
        }
        for (int step = 8; step > 0; step >>= 1) {
            int left = best - step & 255;
            int right = best + step & 255;
            int dl = dot(dx, dy, left);
            int dr = dot(dx, dy, right);
            if (dl > bestDot && dl >= dr) {
                best = left;
                bestDot = dl;
            } else if (dr > bestDot) {
                best = right;
                bestDot = dr;
            }
        }
        return best;
    }

    // Offset of len px along heading h, rounded
    private static int alongX(int h, int len) {
        // Adding 32768 rounds the >> 16: a sine of 65536 with len 4 gives 262144 + 32768 >> 16 =
        // 4.
        return SineTable.values[h & 255] * len + 32768 >> 16;
    }

    private static int alongY(int h, int len) {
        return -(SineTable.values[h + 64 & 255] * len + 32768 >> 16);
    }

    // (dx, dy) . (sin h, -cos h), scaled by 65536
    private static int dot(int dx, int dy, int h) {
        // Heading 0 points up, toward smaller y, so the unit vector is (sin, -cos).
        return dx * SineTable.values[h] - dy * SineTable.values[h + 64 & 255];
    }

    // ========== Car Collisions ==========

    // True when both cars are active and their centres are less than 7 px apart
    // (cars start 7 px apart on the grid)
    public final boolean collidesWith(Car other) {
        return other != this && active && other.active
                && GameCanvas.distanceApprox(posX, posY, other.posX, other.posY) < 7;
    }

    // Pushes the car 4 px out of a collision: away from the nearest car, else back along its velocity
    public final void bounce() {
        int dx = 0;
        int dy = 0;
        Car[] cars = game.cars;
        // Only cars nearer than 16 px count; one on the very same pixel gives no direction and is
        // skipped.
        int bestDist = 16;
        if (cars != null) {
            for (int i = 0; i < cars.length; i++) {
                Car c = cars[i];
                if (c != null && c != this) {
                    int d = GameCanvas.distanceApprox(posX, posY, c.posX, c.posY);
                    if (d < bestDist && (c.posX != posX || c.posY != posY)) {
                        bestDist = d;
                        dx = posX - c.posX;
                        dy = posY - c.posY;
                    }
                }
            }
        }
        // No usable neighbour: push back against the velocity, then backwards along the heading.
        if (dx == 0 && dy == 0) {
            dx = -velX;
            dy = -velY;
        }
        if (dx == 0 && dy == 0) {
            dx = -(SineTable.values[heading] >> 8);
            dy = SineTable.values[heading + 64 & 255] >> 8;
        }
        int h = headingTo(dx, dy);
        int pushX = alongX(h, 4);
        int pushY = alongY(h, 4);

        // Not into a wall or off the map
        Track level = game.level;
        // Tries the full push, then half; if both land in a wall or off the map the car does not
        // move.
        for (int tries = 0; tries < 2; tries++) {
            int nx = posX + pushX;
            int ny = posY + pushY;
            // The wheels keep their offsets from the centre at the new spot.
            int frontX = nx + wheelX[0] - posX;
            int frontY = ny + wheelY[0] - posY;
            int rearX = nx + wheelX[1] - posX;
            int rearY = ny + wheelY[1] - posY;
            if (nx >= 6 && ny >= 6 && nx < level.mapPixelWidth - 6 && ny < level.mapPixelHeight - 6
                    && !level.isInZone3(level.tileAt(nx, ny))
                    && !level.isInZone3(level.tileAt(frontX, frontY))
                    && !level.isInZone3(level.tileAt(rearX, rearY))) {
                posX = nx;
                posY = ny;
                subX = (posX << 8) + 128;
                subY = (posY << 8) + 128;
                updateWheels();
                return;
            }
            pushX /= 2;
            pushY /= 2;
        }
    }

    // True when (px, py) lies inside the triangle a, b, c (edges included)
    public final boolean intersects(int px, int py, int ax, int ay, int bx, int by, int cx, int cy) {
        int d1 = cross(ax, ay, bx, by, px, py);
        int d2 = cross(bx, by, cx, cy, px, py);
        int d3 = cross(cx, cy, ax, ay, px, py);
        // Inside when the three products never have opposite signs, whichever way the triangle
        // winds.
        boolean negative = d1 < 0 || d2 < 0 || d3 < 0;
        boolean positive = d1 > 0 || d2 > 0 || d3 > 0;
        return !(negative && positive);
    }

    // ========== Drawing ==========

    // Draws the frame for the heading centred on (posX, posY) when it is on screen
    public final void drawCar(Graphics g, int camX, int camY, int sw, int sh) {
        if (sheet == null) {
            return;
        }
        int dx = posX - camX - (FRAME >> 1);
        int dy = posY - camY - (FRAME >> 1);
        // Skipped when the 12 px frame lies wholly off the sw by sh view.
        if (dx <= -FRAME || dx >= sw || dy <= -FRAME || dy >= sh) {
            return;
        }
        // +8 rounds to the nearest of 16 frames and & 15 wraps: heading 250 gives 258 >> 4 = 16,
        // frame 0.
        int frame = (heading + 8 >> 4) & 15;
        g.setClip(dx, dy, FRAME, FRAME);
        // Frames are stacked down the sheet, frame f at y = f * 12.
        sheet.draw(g, dx, dy, FRAME, FRAME, 0, frame * FRAME, 0);
    }

    // Drops the sprite sheet
    public final void dispose() {
        sheet = null;
    }

    private static int clamp(int value, int low, int high) {
        if (value < low) {
            return low;
        }
        if (value > high) {
            return high;
        }
        return value;
    }
}
