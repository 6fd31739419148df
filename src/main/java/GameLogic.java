/**
 * Simulates a two-team ball game on a fixed-point field where one whole unit is 1 << 16, x runs
 * from 0 to 64 units and y from 0 to 128; team 0 owns slots 0-9 and team 1 slots 10-19. runCommand
 * starts a match, after which updateFrame runs once per frame: it measures a capped frame time,
 * counts down timers, fires the pending action once pauseTimer drops below zero, moves the players
 * (updateRunners) and the ball (updateBallPhysics), applies the scoring and out-of-play checks,
 * and reads input last in updateMenuInput. All state is shared static fields, chiefly slotData for
 * players, playerData for the ball and playerMotion for the pushing contest, and the rule checks
 * and input handlers both rewrite them. Restarts are queued through startAction as an action code
 * plus three arguments that updateFrame replays when the pause ends. Velocities are per 64 ms,
 * angles run 0-255 through angleOf and sinTable, and randomness comes from the linear congruential
 * nextRandom.
 */
public final class GameLogic {
    /**
     * Team 0's meter. It grows by frameDelta >> 2 while inPlay is 1, so about 16 s of play reach
     * the 4096 that attemptShot and attemptBoostShot require; it is not clamped each frame, but
     * resetTeamSlots caps it at 3968 and setupKickoff sets it to 0 or 4096.
     */
    public static int boostMeter = 0;
    /**
     * Team 1's counterpart to boostMeter, trimmed back to 4096 every frame.
     */
    public static int sideMeter = 0;
    /**
     * Milliseconds since the last startContest; the contest drift in updateMenuInput grows by one
     * step for every 512 ms of it.
     */
    public static int elapsedTime = 0;
    /**
     * Wall-clock stamps of the current and previous frame; their difference becomes frameDelta.
     */
    public static long lastFrameTime;
    public static long previousFrameTime;
    /**
     * Play time in ms, added only while inPlay is 1; checkTimeLimit compares it against
     * (retryCount + 1) times the chosen period.
     */
    public static int actionTimer = 0;
    /**
     * 1 while the ball is live; kickoff layouts and restarts set it to 0 and kicks set it back to
     * 1.
     */
    public static int inPlay = 0;
    /**
     * Offsets added to the set-piece slot indexes used by updateRunners and startLineout.
     */
    private static int leftBaseSlot;
    private static int rightBaseSlot;
    /**
     * 0 during the first period and 1 once checkTimeLimit has switched to the second; expiry of
     * the second period ends the match.
     */
    private static int retryCount;
    /**
     * Milliseconds since the previous updateFrame, capped at 100 so a stall never moves anything
     * further than one 100 ms step.
     */
    public static int frameDelta;
    /**
     * Stage counter used when workVars[17] is 2; isCommandActive compares it against the stage
     * argument.
     */
    public static int stageIndex = 0;
    /**
     * roundOver 1 halts the simulation. roundCount modulo 3 encodes the round phase read by
     * nextRoundIndex: 1 waits to start play, 2 follows a success (checkFinish adds 1) and 0
     * follows a failure (the failure paths add 2).
     */
    public static int roundOver = 0;
    public static int roundCount = 0;
    /**
     * -1 or 0 is idle; any positive value counts up by frameDelta in checkFinish and sets
     * resultFlags[0] once it passes 2000 ms, so callers start it by writing 1.
     */
    public static int timerDelay = -1;
    /**
     * Three goals of the current stage; checkFinish ends the round when all three are 1, and
     * beginPlay clears them and pre-sets the ones a stage does not test.
     */
    public static int[] resultFlags = new int[3];
    /**
     * 1 while the placeFormation set piece runs with the slots locked in state 8; clearSlotFlags
     * returns it to 0.
     */
    public static int phaseActive = 0;
    /**
     * 1 while a team-0 carrier aims a kick after kickLong; key 16 then calls kickAimed and the
     * swing keeps running meanwhile.
     */
    public static int phaseLatch = 0;
    /**
     * Conversion sequence: 0 is normal play, 1 aims with swingAngle, 2 chooses power with
     * playerMotion[3], 3 is the ball in flight; -1 makes updateFrame hand the kickoff to the team
     * other than sideChosen.
     */
    public static int menuState = 0;
    /**
     * Milliseconds spent in menuState 2.
     */
    public static int elapsedSegment;
    /**
     * Row of laneTable read by updateConversionFlight.
     */
    public static int direction;
    /**
     * Swing position between -255 and 255, moved by updateSwing, which flips swingSign at each
     * end.
     */
    public static int swingAngle = 0;
    public static int swingSign = 1;
    /**
     * Result of key 16 during the set piece: 0 when swingAngle was inside the tolerance, 1
     * otherwise, -1 before any press; it becomes activeTeam when the set-piece slot catches the
     * ball.
     */
    public static int pendingSide = -1;
    /**
     * Ball y at the moment of the last kickBall, used by checkTouch as the touch position unless
     * keepTouchPoint is set.
     */
    public static int kickStartY;
    public static boolean keepTouchPoint = false;
    /**
     * Last play position for the camera; saveCameraTarget copies the ball here outside pauses and
     * messages.
     */
    public static int cameraX;
    public static int cameraY;
    /**
     * Team-0 slot the player controls while defending, and the slot the pass logic treats as team
     * 0's chaser.
     */
    public static int focusSlot = 0;
    /**
     * Team-1 slot that chaseBall sends straight at the ball while team 0 carries it.
     */
    public static int nextSlot = 10;
    /**
     * Frames counted at the swing's ends (menuState 1) or at meter 255 (menuState 2) before a lock
     * is accepted.
     */
    private static int pressCount = 0;
    /**
     * Eight 64-entry octant segments at 0-511 plus eight diagonal entries at 512-519, filled by
     * loadAtanTable and read by angleOf.
     */
    private static byte[] atanTable = new byte[520];
    /**
     * 256-step sine in 16.16 with peak 65536; cosine is read as sinTable[64 + angle & 0xff], which
     * the precedence makes (64 + angle) & 0xff.
     */
    public static int[] sinTable = new int[256];
    /**
     * Generator state for nextRandom; resetClock reseeds it from the clock.
     */
    public static int randomSeed = 2747363;
    /**
     * Simulated frames; updateRunners does its periodic re-targeting when the low three bits are
     * 0, i.e. every eighth tick.
     */
    public static int tickCounter = 0;
    /**
     * Frame count set to 5 by passTo and decremented once per updateRunners call.
     */
    public static int cooldown = 0;
    /**
     * Set to 1 when the ball bounces, widening the ground-speed limits under which a slot may pick
     * it up; a pickup clears it.
     */
    public static int fastFlag = 0;
    /**
     * Active stepTable row for each team; row 0 is the base formation.
     */
    public static int[] patternIndex = new int[2];
    // 20 slots of 20 ints each
    public static int[] slotData = new int[400];
    /**
     * Ball: 0,1 position; 2,3 target; 4,5 ground velocity per 64 ms; 6 height; 7 vertical speed; 8
     * vertical acceleration; 9 carrier slot when 0-19, -(slot + 1) just after that slot released
     * it, or -99 when loose.
     */
    public static int[] playerData = new int[10];
    /**
     * Pushing contest: 0,1 its centre; 2 active flag; 3 balance, won by team 0 at 255 and by team
     * 1 at -255; 4,5 how many slots of each team joined; 6 direction of the power meter in
     * menuState 2.
     */
    public static int[] playerMotion = new int[7];
    /**
     * Team that overrides the winner in updateScrum and the chosen team in resetTeamSlots; those
     * methods restore -1 after using it.
     */
    private static int pendingTeam = 0;
    /**
     * Team holding the ball, or -1 while it is loose or in flight.
     */
    public static int activeTeam = 0;
    /**
     * Team of the last kicker or passer; touch and dead-ball restarts go to the other team.
     */
    public static int selectedTeam = 0;
    /**
     * Candidate pattern row, 1-7 from pickPattern, that assignPatternRoles tests when a team-0
     * slot gains the ball.
     */
    public static int shuffleCounter;
    /**
     * Milliseconds left on a pattern run; only a step below zero clears the roles in updateFrame.
     */
    public static int stunTimer;
    private static int lastPlaySide = 1;
    /**
     * 1 while a message sequence is shown; each key 16 or 64 steps it through nextCommand until
     * the queue ends.
     */
    public static int transition;
    /**
     * Up to four queued message commands with their arguments; -1 marks the end of the list.
     */
    public static int[] commandType = new int[4];
    public static int[] commandArg = new int[4];
    public static int commandIndex;
    /**
     * Adjusted by keys 8 and 4 while a message, pause or round end is showing, floored at 0 and
     * reset with each new message sequence.
     */
    public static int holdTimer = 0;
    /**
     * Milliseconds until the pending action fires; the step below zero triggers it, and a confirm
     * key forces it to -1 so it fires next frame.
     */
    public static int pauseTimer = 0;
    /**
     * Action code 1-7 that updateFrame runs when pauseTimer expires, with actionArg1-3 as its
     * arguments.
     */
    public static int pendingAction = 0;
    public static int actionArg1 = 0;
    public static int actionArg2 = 0;
    public static int actionArg3 = 0;
    /**
     * 0-4, taken from workVars[15] unless workVars[17] is 1; it speeds up the swings, the power
     * meter, the contest drift and team-1 runners.
     */
    public static int difficulty = 0;
    /**
     * Conversion flight: index 1 is floored at 0 and slowed by gravity, index 2 grows steadily and
     * sets currentLane; kickDelta holds the rates added to indexes 0 and 1.
     */
    public static int[] kickVelocity = {4194304, 7864320, 1};
    public static int[] kickDelta = {0, 0};
    public static int currentLane;
    /**
     * Column 4 of the chosen row is the divisor updateConversionFlight uses for currentLane.
     */
    public static final int[][] laneTable = {{51, 79, 94, 111, 30}, {41, 87, 100, 125, 15}, {51, 79, 94, 111, 30}};
    public static int gravity;
    /**
     * Team that last scored in checkTries; 0 lets the player take the conversion, 1 lets
     * updateMenuInput aim and power it automatically.
     */
    public static int sideChosen;
    public static int lastSlotA;
    /**
     * Set to 4096 when a team spends its meter and decayed inside the updateRunners slot loop.
     */
    public static int shotTimerA;
    public static int lastSlotB;
    public static int shotTimerB;
    /**
     * In the staged mode with workVars[18] 3 this counts ms for updateRoundClock; otherwise
     * updateMenuInput zeroes it every frame.
     */
    public static int shotMarker;
    public static int stepIndex;
    /**
     * Scripted key code: 1 and 2 pass, 16 confirms; set by updateRoundClock or by pauseCountdown
     * running out, and cleared when consumed.
     */
    public static int lastCommand;
    /**
     * Decreases by 4 per ms; the step below zero posts a scripted confirm through lastCommand 16.
     */
    public static int pauseCountdown;
    /**
     * Set when leaving for sub-state 5 so the first frame back is simulated as 1 ms.
     */
    public static int flashFlag;
    /**
     * Slot barred from picking up the loose ball; -1 after a bounce lets every slot try.
     */
    public static int ignoredSlot;
    /**
     * Per stage, ascending ms marks ending in -1; each timingWindows row is one entry longer than
     * its timingCounts row, whose entries updateRoundClock posts as lastCommand.
     */
    public static final int[][] timingWindows;
    public static final int[][] timingCounts;
    /**
     * Patterns of 18 bytes: [0] trigger (the receiving slot, or minus the previous carrier when
     * negative), [1] slot given role 2, [2..15] seven (x, y) offsets for team indexes 3-9, [16] x
     * target of the role-2 runner, [17] run time in units of 1024 ms.
     */
    public static final byte[] stepTable;
    /**
     * (x, y) offsets in whole units for the three home slots of each team, indexed by slot % 10 *
     * 2.
     */
    public static byte[] offsetTable;

    static {
        shotMarker = 0;
        stepIndex = 0;
        lastCommand = 0;
        pauseCountdown = 0;
        flashFlag = 0;
        ignoredSlot = 0;
        timingWindows = new int[][]{{1800, 4000, -1}, {2000, 4000, 6200, -1}, {2000, 3000, 5500, -1}, {2000, 3000, 4000, 6500, -1}, {2000, 3000, 4000, 5000, -1}, {2000, 3000, 4000, 5000, 6000, 8000, 8001, -1}, {2000, 4000, -1}};
        timingCounts = new int[][]{{2, 1}, {2, 2, 1}, {2, 2, 2}, {2, 2, 2, 1}, {2, 2, 2, 2}, {2, 2, 2, 2, 2, 2, 1}, {2, 2}};
        stepTable = new byte[]{0, -1, -20, 0, -10, 0, -20, -10, 0, 0, 10, 0, 20, 0, 0, -10, -1, 0, 4, 6, -20, 0, 0, 0, -20, -10, -10, 0, 10, 0, 20, 0, 0, -10, 5, 3, 6, 7, -20, 0, -10, 0, -20, -10, 10, 0, 0, 0, 20, 0, 0, -10, 10, 3, 6, 4, -20, 0, 0, 0, -20, -10, -10, 0, 10, 0, 20, 0, 0, -10, 49, 3, 7, 8, -20, 0, -10, 0, -20, -10, 0, 0, 20, 0, 10, 0, 0, -10, 15, 3, 4, 9, -20, 0, -10, 0, -20, -10, 0, 0, 5, 0, 20, 0, 10, 0, 49, 4, 8, 7, -20, 0, -10, 0, -20, -10, 0, 0, 20, 0, 10, 0, 0, -10, 15, 5, 4, 9, -20, 0, -10, 0, -20, -10, 5, 0, 10, 0, 5, -10, 0, 0, 15, 5};
        offsetTable = new byte[]{0, 0, -1, -2, 1, -2, -2, 0, 2, 0, 0, -4, -3, -2, 3, -1};
    }

    /**
     * Seeds the generator from the low 30 bits of the wall clock and restarts the tick count.
     */
    public static void resetClock() {
        tickCounter = 0;
        randomSeed = (int) (System.currentTimeMillis() & 1073741823L);
    }

    /**
     * Command entry: type 0 loads the angle and sine tables, type 3 starts a match, and any other
     * type only stops sounds and empties the message queue. Every branch ends by stamping the
     * frame clock.
     */
    public static void runCommand(int typeArg) {
        SoundPlayer.stopAllSounds();
        ignoredSlot = 0;
        resetTransitionState();

        // Any exception or error inside is caught and only sets AppState.waitFrames, so a failure
        // here does not reach the caller.
        try {
            switch (typeArg) {
                case 0:
                    loadAtanTable();
                    loadSinTable();
                    break;
                case 3:
                    retryCount = 0;
                    actionTimer = 0;
                    inPlay = 0;
                    phaseActive = 0;
                    menuState = 0;
                    stageIndex = 0;
                    roundOver = 0;
                    roundCount = 0;
                    timerDelay = -1;
                    transition = 0;
                    commandIndex = 0;
                    holdTimer = 0;
                    pauseTimer = 0;
                    pendingAction = 0;
                    actionArg1 = 0;
                    actionArg2 = 0;
                    actionArg3 = 0;
                    // workVars[17] of 1 forces difficulty 0; every other value takes workVars[15].
                    if (UiHelper.workVars[17] == 1) {
                        difficulty = 0;
                    } else {
                        difficulty = UiHelper.workVars[15];
                    }

                    UiHelper.workVars[13] = 0;
                    UiHelper.workVars[14] = 0;
                    // In the staged mode the match opens as a round end (roundOver 1, roundCount
                    // 0), so handleRoundEndInput waits for a key before play starts.
                    if (UiHelper.workVars[17] == 2) {
                        roundCount = 0;
                        stageIndex = 0;
                        roundOver = 1;
                        beginPlay(UiHelper.workVars[18], stageIndex);
                    } else {
                        int messageId = 0;
                        UiHelper.workVars[18] = 0;
                        // Opening message 25-30 by difficulty; difficulty 3 picks 28 or 29 with
                        // the low bit of a random roll.
                        switch (difficulty) {
                            case 0:
                                messageId = 25;
                                break;
                            case 1:
                                messageId = 26;
                                break;
                            case 2:
                                messageId = 27;
                                break;
                            case 3:
                                if ((absoluteValue(nextRandom()) & 1) == 0) {
                                    messageId = 28;
                                } else {
                                    messageId = 29;
                                }
                                break;
                            case 4:
                                messageId = 30;
                                break;
                            default:
                                break;
                        }

                        inPlay = 0;
                        startAction(5, messageId, absoluteValue(nextRandom()) % 3, 0);
                        resetTransitionState();
                        UiHelper.storeTextPair(17, UiHelper.workVars[4], 17, UiHelper.workVars[5]);
                        setCommandSlot(0, 24, absoluteValue(nextRandom() % 3));
                        // Lays out team 0's kickoff; the two assignments after it leave no pending
                        // action and no pause running.
                        setPhase(0, 1);
                        pauseTimer = 0;
                        pendingAction = -1;
                    }
                    break;
                default:
                    break;
            }
        } catch (Exception | OutOfMemoryError e) {
            AppState.waitFrames = 1;
        } catch (Error e) {
            AppState.waitFrames = 1;
        }

        // Both frame stamps are seeded here; updateFrame copies lastFrameTime into
        // previousFrameTime before it measures the next step.
        lastFrameTime = System.currentTimeMillis();
        previousFrameTime = lastFrameTime - 64L;
    }

    /**
     * One frame of the game; its pauses and pending actions are settled before the simulation so a
     * restart never acts on half-moved players.
     */
    public static void updateFrame() {
        // actionDone switches to sub-state 5, sets flashFlag and skips the rest of this frame.
        if (AppState.actionDone) {
            AppState.actionDone = false;
            AppState.setSubState(5);
            flashFlag = 1;
            SoundPlayer.stopAllSounds();
        } else {
            previousFrameTime = lastFrameTime;
            lastFrameTime = System.currentTimeMillis();
            // The first frame after a flash is forced to 1 ms, so time spent away is not
            // simulated.
            if (flashFlag == 1) {
                previousFrameTime = lastFrameTime - 1L;
                flashFlag = 0;
                GameRenderer.flashTimer = 1;
            }

            frameDelta = (int) (lastFrameTime - previousFrameTime);
            // Example: a 250 ms stall gives frameDelta 100, and previousFrameTime is moved so the
            // two stamps agree with it.
            if (frameDelta > 100) {
                frameDelta = 100;
                previousFrameTime = lastFrameTime - 100L;
            }

            // The scripted stage feeds timed key codes into lastCommand through updateRoundClock.
            if (UiHelper.workVars[17] == 2 && roundOver == 0 && UiHelper.workVars[18] == 3) {
                updateRoundClock(stageIndex);
            }

            elapsedTime += frameDelta;
            // menuState -1 freezes all slots and, through checkTimeLimit with forceSwitch 1, lays
            // out the kickoff for the team other than sideChosen unless the period has run out.
            if (menuState == -1) {
                resetSlotTargets();
                checkTimeLimit(sideChosen, 1);
                menuState = 0;
            }

            if (inPlay == 1) {
                actionTimer += frameDelta;
                // Stage (0,0) marks resultFlags[1] once 8 s of live play have passed.
                if (isCommandActive(0, 0) && actionTimer > 8000) {
                    resultFlags[1] = 1;
                }
            }

            if (stunTimer > 0) {
                stunTimer -= frameDelta;
            }

            // In the staged mode patternIndex[0] and shuffleCounter are kept when the run ends;
            // every slot's role still returns to 0.
            if (stunTimer < 0) {
                stunTimer = 0;
                if (UiHelper.workVars[17] != 2) {
                    patternIndex[0] = 0;
                    shuffleCounter = 0;
                }

                for (int slot = 0; slot < 20; ++slot) {
                    slotData[slot * 20 + 17] = 0;
                }
            }

            // Action 5 waits for a confirm key, which sets pauseTimer to -1, so its countdown is
            // skipped.
            if (pauseTimer > 0 && pendingAction != 5) {
                pauseTimer -= frameDelta;
            }

            if (pauseTimer < 0) {
                pauseTimer = 0;
                // 1 starts the conversion, 2 the set piece on a line, 3 a contest restart unless
                // the time limit took over, 4 a dropout for team actionArg1, 5 the next message, 6
                // leaves for sub-state 6, 7 the kickoff left by checkTimeLimit.
                switch (pendingAction) {
                    case 1:
                        startConversion();
                        break;
                    case 2:
                        placeFormation(actionArg1, actionArg2, actionArg3);
                        break;
                    case 3:
                        if (checkTimeLimit(actionArg1, 0) == 0) {
                            inPlay = 1;
                            resetFormation(actionArg1, actionArg2, actionArg3);
                        }
                        break;
                    case 4:
                        startDropout(actionArg1);
                        break;
                    case 5:
                        if (actionArg1 != -1) {
                            resetTransitionState();
                            UiHelper.storeTextPair(17, UiHelper.workVars[4], 17, UiHelper.workVars[5]);
                            setCommandSlot(0, actionArg1, actionArg2);
                            // Messages 31-33 are the final results, so they chain into action 6,
                            // which leaves the match, and freeze the slots.
                            if (actionArg1 != 31 && actionArg1 != 32 && actionArg1 != 33) {
                                startAction(-1, -1, -1, -1);
                            } else {
                                startAction(6, -1, -1, -1);
                                resetSlotTargets();
                                inPlay = 0;
                            }
                        }
                        break;
                    case 6:
                        resetSlotTargets();
                        AppState.setSubState(6);
                        SoundPlayer.stopAllSounds();
                        break;
                    case 7:
                        resetSlotTargets();
                        setPhase(actionArg1, actionArg2);
                        break;
                    default:
                        break;
                }
            }

            if (pauseCountdown > 0) {
                pauseCountdown -= 4 * frameDelta;
            }

            if (pauseCountdown < 0) {
                lastCommand = 16;
                pauseCountdown = 0;
            }

            if (inPlay == 1) {
                boostMeter += frameDelta >> 2;
            }

            // sideMeter stops growing at 4096 and the next check trims any overshoot from the last
            // step.
            if (sideMeter < 4096 && inPlay == 1) {
                sideMeter += frameDelta >> 2;
            }

            if (sideMeter > 4096) {
                sideMeter = 4096;
            }

            // Carrier values outside ±20000 are reset to slot 0; -99 and -(slot + 1) lie inside
            // that range.
            if (playerData[9] < -20000 || playerData[9] > 20000) {
                playerData[9] = 0;
            }

            // Runners move first so a carrier drags the ball, then ball flight, then the rule
            // checks; each later check is skipped once an earlier one has started a pause.
            if (roundOver == 0 && menuState == 0) {
                tickCounter++;
                if (UiHelper.workVars[17] == 2) {
                    checkFinish();
                }

                updateRunners();
                updateBallPhysics();
                if (pauseTimer == 0) {
                    if ((UiHelper.workVars[17] != 2 || isCommandActive(2, 1) || isCommandActive(2, 2)) && pauseTimer == 0) {
                        updateScrum();
                    }

                    if (pauseTimer == 0 && transition == 0) {
                        checkTouch();
                    }

                    if (UiHelper.workVars[17] != 2 && pauseTimer == 0) {
                        checkDeadBall();
                    }

                    if (menuState == 0 && pauseTimer == 0) {
                        checkTries();
                    }

                    if (UiHelper.workVars[17] != 2 || isCommandActive(0, -2) && pauseTimer == 0) {
                        checkGoalKick();
                    }

                    updatePhaseSwing();
                }
            } else if (menuState > 0) {
                if (menuState == 1) {
                    updateSwing();
                }

                updateConversionFlight();
            }

            saveCameraTarget();
            updateMenuInput();
        }
    }

    /**
     * menuState 2 only accumulates elapsedSegment; menuState 3 integrates the flight: both
     * kickDelta rates apply per 1024 ms, kickVelocity[2] grows by 12 * frameDelta >> 2 (3 per ms),
     * and gravity lowers kickDelta[1] by 2560 per 1024 ms, with the height and its rate zeroed
     * when it would go below 0.
     */
    private static void updateConversionFlight() {
        if (menuState != 2 && menuState <= 3) {
            if (menuState == 3) {
                kickVelocity[0] += kickDelta[0] * frameDelta >> 10;
                kickVelocity[1] += kickDelta[1] * frameDelta >> 10;
                if (kickVelocity[1] < 0) {
                    kickVelocity[1] = 0;
                    kickDelta[1] = 0;
                }

                kickVelocity[2] += 12 * frameDelta >> 2;
                // For row 1, column 4 is 15, so laneScale is 3840 / 13 = 295 and currentLane is
                // about kickVelocity[2] / 295, stepping up roughly every 98 ms of flight.
                int laneScale = (laneTable[direction][4] << 8) / 13;
                currentLane = ((kickVelocity[2] << 8) / laneScale) >> 8;
                kickDelta[1] -= gravity * frameDelta >> 10;
            }
        } else {
            elapsedSegment += frameDelta;
        }

    }

    /**
     * Staged-mode completion test; success raises roundCount by 1, which nextRoundIndex reads as a
     * success.
     */
    private static void checkFinish() {
        if (timerDelay > 0) {
            timerDelay += frameDelta;
        }

        if (timerDelay > 2000) {
            resultFlags[0] = 1;
        }

        // Stage (0,3) passes its first goal once the ball lies still on the ground.
        if (isCommandActive(0, 3) && playerData[6] == 0 && playerData[4] == 0 && playerData[5] == 0) {
            resultFlags[0] = 1;
        }

        if (resultFlags[0] == 1 && resultFlags[1] == 1 && resultFlags[2] == 1) {
            boostMeter = 0;
            roundOver = 1;
            ++roundCount;
        }

    }

    /**
     * Queues an action for updateFrame and freezes the slots. Action 3 also stops play and waits
     * 61440 ms unless a confirm key cuts it short; every other action waits 3072 ms.
     */
    private static void startAction(int action, int arg1, int arg2, int arg3) {
        actionArg1 = arg1;
        actionArg2 = arg2;
        actionArg3 = arg3;
        pendingAction = action;
        if (action == 3) {
            inPlay = 0;
            pauseTimer = 61440;
        } else {
            pauseTimer = 3072;
        }

        resetSlotTargets();
    }

    /**
     * Returns 0 while the period runs and no switch was asked, which callers need before starting
     * their own restart. Example with workVars[16] 0 (60000 ms): at actionTimer 60001 with
     * retryCount 0 it sets up the second period, sets actionTimer to 60000 and returns 1; past
     * 120000 it queues result 31, 32 or 33 from the two scores and returns 2. forceSwitch 1 lays
     * out the other team's kickoff and returns 1.
     */
    private static int checkTimeLimit(int team, int forceSwitch) {
        int timeLimit = 0;
        switch (UiHelper.workVars[16]) {
            case 0:
                timeLimit = 60000;
                break;
            case 1:
                timeLimit = 150000;
                break;
            case 2:
                timeLimit = 300000;
                break;
            default:
                break;
        }

        if (actionTimer > (retryCount + 1) * timeLimit) {
            if (retryCount > 0) {
                int resultMessage;
                if (UiHelper.workVars[13] > UiHelper.workVars[14]) {
                    resultMessage = 31;
                } else if (UiHelper.workVars[13] < UiHelper.workVars[14]) {
                    resultMessage = 32;
                } else {
                    resultMessage = 33;
                }

                // With action 6 already pending the final message has been queued, so nothing is
                // requeued.
                if (pendingAction != 6) {
                    inPlay = 0;
                    pauseTimer = 0;
                    startAction(5, resultMessage, absoluteValue(nextRandom() % 5), -1);
                    resetTransitionState();
                    UiHelper.storeTextPair(17, UiHelper.workVars[4], 17, UiHelper.workVars[5]);
                    setCommandSlot(0, 35, 0);
                }
                return 2;
            } else {
                // The other team's kickoff is laid out at once; when the message pause ends,
                // action 7 calls setPhase(team, 1).
                setPhase(1 - team, 1);
                if (pendingAction != 6) {
                    pauseTimer = 0;
                    startAction(7, team, 1, -1);
                    inPlay = 0;
                    resetTransitionState();
                    setCommandSlot(0, 34, 0);
                    retryCount = 1;
                    actionTimer = retryCount * timeLimit;
                }
                return 1;
            }
        } else {
            if (forceSwitch == 1) {
                setPhase(1 - team, 0);
                return 1;
            }

            return 0;
        }
    }

    /**
     * Scores a try for the carrying team. Team 0 past y 108 units (7077888) gains 5 and, from 103
     * units, its carrier starts the dive animation 306; team 1 mirrors this below 20 and 25 units.
     */
    private static void checkTries() {
        int ballX = playerData[0];
        // playerData[9] / 10 is also 0 for -1 to -9, so a ball just released by slots 0-8 counts
        // here; the >= 0 check guards the slotData writes.
        if (activeTeam == 0 && playerData[9] / 10 == 0) {
            if (playerData[9] >= 0 && playerData[1] > 6750208) {
                setSlotModeAndDelay(playerData[9], 306, -2);
                setSlotState(playerData[9], 3);
                slotData[playerData[9] * 20 + 13] = 100;
            }

            if (playerData[1] > 7077888) {
                SoundPlayer.queueSound(0, 1);
                sideChosen = 0;
                UiHelper.workVars[13] += 5;

                // The scorer's velocity is zeroed and every slot in mode 0 goes to state 1.
                for (int slot = 0; slot < 20; ++slot) {
                    if (slot == playerData[9]) {
                        slotData[slot * 20 + 7] = 0;
                        slotData[slot * 20 + 6] = 0;
                    }

                    if (slotData[slot * 20 + 14] == 0) {
                        setSlotState(slot, 1);
                    }
                }

                resultFlags[0] = 1;
                // In the staged mode a try either ends the round as a failure or, in the scripted
                // stage, starts the 2 s finish timer; stages (0,-1) and (1,2) only mark the first
                // goal.
                if (UiHelper.workVars[17] == 2) {
                    if (!isCommandActive(0, -1) && !isCommandActive(1, 2)) {
                        if (UiHelper.workVars[18] == 3 && UiHelper.workVars[17] == 2) {
                            resultFlags[1] = 1;
                            timerDelay = 1;
                        } else {
                            roundOver = 1;
                            roundCount += 2;
                        }
                    } else {
                        resultFlags[0] = 1;
                    }
                } else if (pendingAction != 6) {
                    pauseTimer = 0;
                    startAction(1, ballX, 0, 1);
                    resetTransitionState();
                    UiHelper.storeText(0, 17, UiHelper.workVars[4]);
                    setCommandSlot(0, 15, 2);
                }
            }
        } else if (activeTeam == 1 && playerData[9] / 10 == 1) {
            if (playerData[9] >= 0 && playerData[1] < 1638400 && slotData[playerData[9] * 20 + 8] == 0) {
                setSlotModeAndDelay(playerData[9], 306, -2);
                setSlotState(playerData[9], 3);
                slotData[playerData[9] * 20 + 13] = 100;
            }

            if (playerData[1] < 1310720) {
                SoundPlayer.queueSound(3, 1);
                sideChosen = 1;
                UiHelper.workVars[14] += 5;

                // Only team-0 slots in mode 0 restart their idle animation after a team-1 try.
                for (int slot = 0; slot < 20; ++slot) {
                    if (slotData[slot * 20 + 14] == 0 && slot / 10 != 1) {
                        setSlotModeAndDelay(slot, 1, 0);
                    }
                }

                if (UiHelper.workVars[17] != 2) {
                    pauseTimer = 0;
                    startAction(1, ballX, 1, 1);
                    resetTransitionState();
                    UiHelper.storeText(0, 17, UiHelper.workVars[5]);
                    setCommandSlot(0, 15, 2);
                } else {
                    roundOver = 1;
                    roundCount += 2;
                }
            }
        }

    }

    /**
     * Resets the flight and meter values and enters menuState 1 for aiming; the swing starts at
     * -200 of its ±255 range. The aim message 36 is queued only outside the staged mode.
     */
    private static void startConversion() {
        pressCount = 0;
        kickVelocity[0] = 0;
        kickVelocity[1] = 0;
        kickVelocity[2] = 512;
        kickDelta[0] = 0;
        kickDelta[1] = 0;
        currentLane = 0;
        menuState = 1;
        gravity = 2560;
        swingAngle = -200;
        phaseActive = 0;
        phaseLatch = 0;
        playerMotion[2] = 0;
        playerMotion[3] = 0;
        direction = 1;
        resetTransitionState();
        if (sideChosen == 0) {
            UiHelper.storeText(0, 17, UiHelper.workVars[4]);
        } else {
            direction = 2 - direction;
            UiHelper.storeText(0, 17, UiHelper.workVars[5]);
        }

        if (UiHelper.workVars[17] != 2) {
            setCommandSlot(0, 36, 0);
        }

    }

    /**
     * Handles the ball passing y 0 or y 128 units. If the last kicker's team defends that end
     * (team 0 at y 0, team 1 at y 128), the other team gets a contest restart at 25 or 103 units;
     * otherwise the other team takes a dropout. The ball is then moved to 42 or 86 units and
     * stopped so the check does not repeat.
     */
    private static void checkDeadBall() {
        if (playerData[1] < 0) {
            if (selectedTeam == 0) {
                if (checkTimeLimit(0, 0) == 0) {
                    startAction(3, 1, playerData[0], 1638400);
                    SoundPlayer.queueSound(2, 1);
                    resetTransitionState();
                    UiHelper.storeText(0, 17, UiHelper.workVars[5]);
                    setCommandSlot(0, 15, 5);
                }
            } else if (checkTimeLimit(0, 0) == 0) {
                startAction(4, 0, 0, 0);
                SoundPlayer.queueSound(2, 1);
                resetTransitionState();
                UiHelper.storeText(0, 17, UiHelper.workVars[4]);
                setCommandSlot(0, 15, 6);
            }

            playerData[1] = 2752512;
            playerData[6] = 0;
            playerData[4] = 0;
            playerData[5] = 0;
        } else if (playerData[1] > 8388608) {
            if (selectedTeam == 1) {
                if (checkTimeLimit(0, 0) == 0) {
                    startAction(3, 0, playerData[0], 6750208);
                    SoundPlayer.queueSound(2, 1);
                    resetTransitionState();
                    UiHelper.storeText(0, 17, UiHelper.workVars[4]);
                    setCommandSlot(0, 15, 5);
                }
            } else if (checkTimeLimit(0, 0) == 0) {
                startAction(4, 1, 0, 0);
                SoundPlayer.queueSound(2, 1);
                resetTransitionState();
                UiHelper.storeText(0, 17, UiHelper.workVars[5]);
                setCommandSlot(0, 15, 6);
            }

            playerData[1] = 5636096;
            playerData[6] = 0;
            playerData[4] = 0;
            playerData[5] = 0;
        }

    }

    /**
     * Handles the ball leaving through x below 0 or above 64 units, skipped during the set piece;
     * the staged mode treats it as a failure. Near either end (below 20 or above 108 units) the
     * receiving team gets a dropout at once when it defends that end, otherwise a contest restart
     * at 25 or 103 units. Anywhere else y is clamped to 25-103 units and action 2 sets up
     * placeFormation on that line, side -1 for the low x edge and 1 for the high edge.
     */
    private static void checkTouch() {
        if (phaseActive == 0) {
            if (playerData[0] < 0) {
                if (UiHelper.workVars[17] == 2) {
                    roundOver = 1;
                    roundCount += 2;
                    return;
                }

                // keepTouchPoint means the kick was taken inside the kicker's own 22 (set in
                // kickBall) or the ball bounced, so the touch position stands.
                if (!keepTouchPoint) {
                    playerData[1] = kickStartY;
                }

                if (playerData[1] < 1310720) {
                    // pendingTeam stays set for resetTeamSlots, which the dropout and kickoff
                    // paths call.
                    pendingTeam = 1 - selectedTeam;
                    if (pendingTeam == 0) {
                        startDropout(0);
                        return;
                    }

                    if (checkTimeLimit(1 - selectedTeam, 0) == 0) {
                        startAction(3, pendingTeam, 327680, 1638400);
                        SoundPlayer.queueSound(2, 1);
                        resetTransitionState();
                        UiHelper.storeText(0, 17, UiHelper.workVars[4 + pendingTeam]);
                        setCommandSlot(0, 15, 5);
                    }
                    return;
                }

                if (playerData[1] < 1638400) {
                    playerData[1] = 1638400;
                } else {
                    if (playerData[1] > 7077888) {
                        pendingTeam = 1 - selectedTeam;
                        if (pendingTeam == 1) {
                            startDropout(1);
                            return;
                        }

                        if (checkTimeLimit(1 - selectedTeam, 0) == 0) {
                            startAction(3, pendingTeam, 327680, 6750208);
                            SoundPlayer.queueSound(2, 1);
                            resetTransitionState();
                            UiHelper.storeText(0, 17, UiHelper.workVars[4 + pendingTeam]);
                            setCommandSlot(0, 15, 5);
                        }
                        return;
                    }

                    if (playerData[1] > 6750208) {
                        playerData[1] = 6750208;
                    }
                }

                if (checkTimeLimit(1 - selectedTeam, 0) == 0) {
                    startAction(2, 1 - selectedTeam, playerData[1], -1);
                    SoundPlayer.queueSound(2, 1);
                    resetTransitionState();
                    UiHelper.storeText(0, 17, UiHelper.workVars[5 - selectedTeam]);
                    setCommandSlot(0, 15, 1);
                    return;
                }
            } else if (playerData[0] > 4194304) {
                if (UiHelper.workVars[17] == 2) {
                    roundOver = 1;
                    roundCount += 2;
                    return;
                }

                if (!keepTouchPoint) {
                    playerData[1] = kickStartY;
                }

                if (playerData[1] < 1310720) {
                    pendingTeam = 1 - selectedTeam;
                    if (pendingTeam == 0) {
                        startDropout(0);
                        return;
                    }

                    if (checkTimeLimit(1 - selectedTeam, 0) == 0) {
                        startAction(3, pendingTeam, 3866624, 1638400);
                        SoundPlayer.queueSound(2, 1);
                        resetTransitionState();
                        UiHelper.storeText(0, 17, UiHelper.workVars[4 + pendingTeam]);
                        setCommandSlot(0, 15, 5);
                    }
                    return;
                }

                if (playerData[1] < 1638400) {
                    playerData[1] = 1638400;
                } else {
                    if (playerData[1] > 7077888) {
                        pendingTeam = 1 - selectedTeam;
                        if (pendingTeam == 1) {
                            startDropout(1);
                            return;
                        }

                        if (checkTimeLimit(1 - selectedTeam, 0) == 0) {
                            startAction(3, pendingTeam, 3866624, 6750208);
                            SoundPlayer.queueSound(2, 1);
                            resetTransitionState();
                            UiHelper.storeText(0, 17, UiHelper.workVars[4 + pendingTeam]);
                            setCommandSlot(0, 15, 5);
                        }
                        return;
                    }

                    if (playerData[1] > 6750208) {
                        playerData[1] = 6750208;
                    } else if (playerData[1] > 6750208) {
                        playerData[1] = 6750208;
                    }
                }

                if (checkTimeLimit(1 - selectedTeam, 0) == 0) {
                    startAction(2, 1 - selectedTeam, playerData[1], 1);
                    SoundPlayer.queueSound(2, 1);
                    resetTransitionState();
                    UiHelper.storeText(0, 17, UiHelper.workVars[5 - selectedTeam]);
                    setCommandSlot(0, 15, 1);
                }
            }
        }
    }

    /**
     * Runs the swing during the set piece or while a kick is being aimed.
     */
    private static void updatePhaseSwing() {
        if (phaseActive == 1 || phaseLatch == 1) {
            updateSwing();
        }

    }

    /**
     * Example at difficulty 0 with 32 ms frames: 24 * 32 >> 6 = 12 per frame, so one end-to-end
     * sweep of 510 takes about 43 frames.
     */
    private static void updateSwing() {
        swingAngle += (24 + difficulty) * swingSign * frameDelta >> 6;
        if (swingAngle > 255) {
            swingAngle = 255;
            swingSign = -1;
        }

        if (swingAngle < -255) {
            swingAngle = -255;
            swingSign = 1;
        }

    }

    /**
     * Awards 3 points while a ball above 3 units high passes between x 27 and 37 units within 1
     * unit of y 20 (for a team-1 kick) or y 108 (for team 0); checkTimeLimit with forceSwitch 1
     * then lays out the conceding team's kickoff.
     */
    private static void checkGoalKick() {
        if (playerData[6] > 196608 && playerData[0] > 1769472 && playerData[0] < 2424832) {
            int lowerOffset;
            if ((lowerOffset = playerData[1] - 1310720) > -65536 && lowerOffset < 65536 && selectedTeam == 1) {
                SoundPlayer.queueSound(3, 1);
                UiHelper.workVars[14] += 3;
                checkTimeLimit(1, 1);
                resetTransitionState();
                UiHelper.storeText(0, 17, UiHelper.workVars[5]);
                setCommandSlot(0, 15, 3);
            }

            int upperOffset;
            if ((upperOffset = playerData[1] - 7077888) > -65536 && upperOffset < 65536 && selectedTeam == 0) {
                SoundPlayer.queueSound(0, 1);
                UiHelper.workVars[13] += 3;
                checkTimeLimit(0, 1);
                if (isCommandActive(0, -2)) {
                    resultFlags[0] = 1;
                } else {
                    resetTransitionState();
                    UiHelper.storeText(0, 17, UiHelper.workVars[4]);
                    setCommandSlot(0, 15, 3);
                }
            }
        }

    }

    /**
     * Advances the contest started by startContest. At a balance of 255 team 0 wins and at -255
     * team 1 (pendingTeam overrides either); the winner passes toward the middle in x when
     * hasPassTarget finds a teammate, otherwise resetTeamSlots gives the ball to one of the
     * winner's contest slots.
     */
    private static void updateScrum() {
        if (playerMotion[2] == 1) {
            if (playerMotion[3] >= 255) {
                if (isCommandActive(2, 1)) {
                    resultFlags[0] = 1;
                }

                int passDirection;
                boolean hasTarget;
                int team;
                if (playerData[0] < 2097152) {
                    passDirection = 1;
                    if (pendingTeam != -1) {
                        hasTarget = hasPassTarget(1, pendingTeam);
                        team = pendingTeam;
                        pendingTeam = -1;
                    } else {
                        hasTarget = hasPassTarget(1, 0);
                        team = 0;
                    }
                } else {
                    passDirection = -1;
                    if (pendingTeam != -1) {
                        hasTarget = hasPassTarget(-1, pendingTeam);
                        team = pendingTeam;
                        pendingTeam = -1;
                    } else {
                        hasTarget = hasPassTarget(-1, 0);
                        team = 0;
                    }
                }

                if (hasTarget) {
                    // Before the pass the ball is moved 2 units toward y 0.
                    playerData[1] -= 131072;
                    passInDirection(passDirection, team);
                }

                setPlaySide(passDirection);
                resetTeamSlots(hasTarget, team);
                return;
            }

            if (playerMotion[3] <= -255) {
                if (isCommandActive(2, 1)) {
                    roundOver = 1;
                    roundCount += 2;
                }

                int passDirection;
                boolean hasTarget;
                int team;
                if (playerData[0] < 2097152) {
                    passDirection = 1;
                    if (pendingTeam != -1) {
                        hasTarget = hasPassTarget(1, pendingTeam);
                        team = pendingTeam;
                        pendingTeam = -1;
                    } else {
                        hasTarget = hasPassTarget(1, 1);
                        team = 1;
                    }
                } else {
                    passDirection = -1;
                    if (pendingTeam != -1) {
                        hasTarget = hasPassTarget(-1, pendingTeam);
                        team = pendingTeam;
                        pendingTeam = -1;
                    } else {
                        hasTarget = hasPassTarget(-1, 1);
                        team = 1;
                    }
                }

                if (hasTarget) {
                    playerData[1] -= 131072;
                    passInDirection(passDirection, team);
                }

                setPlaySide(passDirection);
                resetTeamSlots(hasTarget, team);
                return;
            }

            // Between decisions the centre moves by push << 9 per frame, at most 2048 (1/32 unit).
            // Example: 3 joiners against 1 with balance 100 give 2 + (100 >> 6) = 3, i.e. 1536 per
            // frame, and the ball y follows the centre.
            if (transition == 0) {
                int push;
                if ((push = playerMotion[4] - playerMotion[5] + (playerMotion[3] >> 6)) > 4) {
                    push = 4;
                } else if (push < -4) {
                    push = -4;
                }

                playerMotion[1] += push << 9;
                playerData[1] = playerMotion[1];
            }
        }
    }

    /**
     * Mirrors the formation when the play side flips by swapping three pairs of slots on each
     * team; a repeated side does nothing.
     */
    private static void setPlaySide(int side) {
        if (lastPlaySide == side) {
            return;
        }

        lastPlaySide = side;
        swapSlots(5, 8);
        swapSlots(3, 7);
        swapSlots(4, 6);
        swapSlots(15, 18);
        swapSlots(13, 17);
        swapSlots(14, 16);
    }

    /**
     * Per-frame update of all 20 slots: timers and animation advance, then a slot is locked in the
     * set piece, held in the contest or steered toward its target, and finally it may pick up a
     * loose ball or tackle the carrier. Several staged-mode branches end the round and return at
     * once, and a set-piece timeout breaks out of the loop, leaving later slots until the next
     * frame.
     */
    private static void updateRunners() {
        // reach is how far a ball at pass speed 61166 travels this frame, added to the pickup box
        // so it scales with frame time; at 32 ms it is 30583, just under half a unit.
        int reach = frameDelta * 61166 / 64;
        if (isCommandActive(1, 3)) {
            boostMeter = 4096;
        }

        for (int slot = 0; slot < 20; ++slot) {
            // Outside free mode and the scripted stage, a slot lower than -200 units in y is
            // pulled to 30 units below the ball; in those two modes team 1 and the home slots are
            // parked at Integer.MIN_VALUE and skipped.
            if (UiHelper.workVars[17] != 3 && (UiHelper.workVars[18] != 3 || UiHelper.workVars[17] != 2)) {
                if (slotData[slot * 20 + 1] < -13107200) {
                    slotData[slot * 20 + 1] = playerData[1] - (30 << 16);
                }
            } else if (slot / 10 == 1 || isHomeSlot(slot)) {
                slotData[slot * 20 + 0] = Integer.MIN_VALUE;
                slotData[slot * 20 + 1] = Integer.MIN_VALUE;
                continue;
            }

            // When the set piece begins with the carrier still in state 0, the carrier is locked
            // in state 8 and throws in toward side -1 when the ball is below x 32 units, else side
            // 1.
            if (playerData[9] >= 0 && playerData[9] < 20 && slotData[playerData[9] * 20 + 8] == 0 && phaseActive == 1) {
                slotData[playerData[9] * 20 + 8] = 8;
                int lineSide;
                if (playerData[0] < 2097152) {
                    lineSide = -1;
                } else {
                    lineSide = 1;
                }

                startLineout(playerData[9], playerData[1], lineSide);
            }

            if (slotData[slot * 20 + 8] == 0 && slotData[slot * 20 + 14] != 0) {
                setSlotModeAndDelay(slot, 0, -1);
            }

            if (slotData[slot * 20 + 14] == 88 && playerMotion[2] == 0) {
                setSlotModeAndDelay(slot, 0, -1);
            }

            // previousTimer lets a set-piece slot freeze its animation on frame 3 below.
            int previousTimer = slotData[slot * 20 + 9];
            advanceSlotTimer(slot);
            // These run inside the slot loop, so each timer drops by frameDelta / 2 once for every
            // slot reached this frame.
            if (shotTimerA > 0) {
                shotTimerA -= frameDelta / 2;
            }

            if (shotTimerB > 0) {
                shotTimerB -= frameDelta / 2;
            }

            // Mode 296 is the throw: during its second 160 ms frame the thrower steps 1/16 unit
            // per frame toward lineSide, and during its fourth the ball is thrown.
            if (slotData[slot * 20 + 14] == 296) {
                int lineSide = playerData[0] < 0 ? -1 : 1;
                if (slotData[slot * 20 + 9] / 160 == 1) {
                    slotData[slot * 20 + 0] -= lineSide << 12;
                }

                if (slotData[slot * 20 + 9] / 160 == 3) {
                    startLineout(playerData[9], playerData[1], lineSide);
                }
            }

            // A finished cooldown returns a slot from state 6 to state 0; while counter 12 is
            // positive the slot stays in state 6 and loses 4 * frameDelta >> 6 per frame, so a
            // counter of 120 lasts about 1.9 s.
            if (slotData[slot * 20 + 8] == 6 && slotData[slot * 20 + 12] <= 0) {
                slotData[slot * 20 + 12] = 0;
                setSlotState(slot, 0);
            }

            if (slotData[slot * 20 + 12] > 0) {
                slotData[slot * 20 + 8] = 6;
                slotData[slot * 20 + 12] -= 4 * frameDelta >> 6;
            } else {
                // When the boost hold in field 19 has run out, a slot in state 9 or 10 returns to
                // state 0 and mode 0.
                if (slotData[slot * 20 + 19] > 0) {
                    slotData[slot * 20 + 19] -= frameDelta;
                } else if (slotData[slot * 20 + 8] == 9 || slotData[slot * 20 + 8] == 10) {
                    setSlotState(slot, 0);
                    setSlotModeAndDelay(slot, 0, -1);
                }

                // A set piece whose ball has dropped below half a unit ends through
                // clearSlotFlags.
                if (playerData[6] < 32768 && phaseActive == 1) {
                    clearSlotFlags();
                }

                if (slotData[slot * 20 + 8] == 8 && phaseActive == 0) {
                    slotData[slot * 20 + 8] = 0;
                }

                // While someone carries the ball each locked slot's counter 18 loses 20480 per
                // frame, and a negative counter ends the set piece and leaves the loop for this
                // frame; the two catching slots build it by 4096 up to 98304 while the ball is
                // inside the x range.
                if (slotData[slot * 20 + 8] == 8) {
                    if (playerData[9] >= 0 && slotData[slot * 20 + 18] > 0) {
                        slotData[slot * 20 + 18] -= 20480;
                    }

                    if (slotData[slot * 20 + 18] < 0) {
                        clearSlotFlags();
                        break;
                    }

                    // A catching slot within half a unit of the ball in x takes it: pendingSide
                    // decides the team and carrier, startContest is tried, and the balance gains
                    // 300 * pendingSide.
                    if (slot == 2 + leftBaseSlot || slot == 12 + rightBaseSlot) {
                        if (playerData[0] < 4194304 && playerData[0] > 0) {
                            if (slotData[slot * 20 + 18] < 98304) {
                                slotData[slot * 20 + 18] += 4096;
                                if (slotData[slot * 20 + 9] / 160 == 3) {
                                    slotData[slot * 20 + 9] = previousTimer;
                                }
                            }

                            if (playerData[0] - slotData[slot * 20 + 0] < 32768 && playerData[0] - slotData[slot * 20 + 0] > -32768) {
                                playerData[6] = 65536;
                                activeTeam = pendingSide;
                                if (pendingSide == 0) {
                                    if (isCommandActive(2, 2)) {
                                        resultFlags[0] = 1;
                                    }

                                    playerData[9] = 2 + leftBaseSlot;
                                } else {
                                    if (isCommandActive(2, 2)) {
                                        resultFlags[0] = 1;
                                    }

                                    playerData[9] = 2 + rightBaseSlot;
                                }

                                startContest(2 + leftBaseSlot, 2 + rightBaseSlot);
                                playerMotion[3] += 300 * pendingSide;
                            }
                        }
                    } else if (slot == 1 + leftBaseSlot || slot == 3 + leftBaseSlot) {
                        if (playerData[0] < 4194304 && playerData[0] > 0 && slotData[slot * 20 + 18] < 98304) {
                            slotData[slot * 20 + 0] = (slotData[slot * 20 + 0] + slotData[(2 + leftBaseSlot) * 20 + 0]) / 2;
                        }
                    } else if ((slot == 11 + rightBaseSlot || slot == 13 + rightBaseSlot) && playerData[0] < 4194304 && playerData[0] > 0 && slotData[slot * 20 + 18] < 98304) {
                        slotData[slot * 20 + 0] = (slotData[slot * 20 + 0] + slotData[(2 + rightBaseSlot) * 20 + 0]) / 2;
                    }
                } else {
                    if (slotData[slot * 20 + 18] > 0) {
                        slotData[slot * 20 + 18] = 0;
                    }

                    // State 4 means held in the contest: home slots sit at half-unit offsets
                    // around its centre and others stay half a unit behind it in y.
                    if (slotData[slot * 20 + 8] == 4) {
                        if (isHomeSlot(slot)) {
                            slotData[slot * 20 + 0] = playerMotion[0] + (slotX(slot) << 15);
                            slotData[slot * 20 + 1] = playerMotion[1] + (slotY(slot) << 15);
                        } else {
                            int side = slot / 10 == 0 ? 1 : -1;
                            slotData[slot * 20 + 1] = playerMotion[1] - (side << 15);
                        }
                    } else {
                        // Free-running slots ramp their current velocity toward the desired one,
                        // first in steps of 4096 and then of 1024, so speed changes over several
                        // frames; state 9 aims for 3/2 of the desired speed, and state 3 snaps to
                        // it once within 1024 on y.
                        if ((slotData[slot * 20 + 8] == 2 || slotData[slot * 20 + 8] == 1 || slotData[slot * 20 + 8] == 3 || slotData[slot * 20 + 8] == 0 || slotData[slot * 20 + 8] == 9 || slotData[slot * 20 + 8] == 10) && phaseActive == 0) {
                            int speedNum = 1;
                            int speedDen = 1;
                            if (slotData[slot * 20 + 8] == 9) {
                                speedNum = 3;
                                speedDen = 2;
                            }

                            if (UiHelper.workVars[17] == 2 && UiHelper.workVars[17] == 3) {
                                slotData[slot * 20 + 6] = speedNum * slotData[slot * 20 + 4] / speedDen;
                                slotData[slot * 20 + 7] = speedNum * slotData[slot * 20 + 5] / speedDen;
                            } else {
                                if (slotData[slot * 20 + 6] < speedNum * slotData[slot * 20 + 4] / speedDen - 4096) {
                                    slotData[slot * 20 + 6] += 4096;
                                } else if (slotData[slot * 20 + 6] > speedNum * slotData[slot * 20 + 4] / speedDen + 4096) {
                                    slotData[slot * 20 + 6] -= 4096;
                                }

                                if (slotData[slot * 20 + 7] < speedNum * slotData[slot * 20 + 5] / speedDen - 4096) {
                                    slotData[slot * 20 + 7] += 4096;
                                } else if (slotData[slot * 20 + 7] > speedNum * slotData[slot * 20 + 5] / speedDen + 4096) {
                                    slotData[slot * 20 + 7] -= 4096;
                                }

                                if (slotData[slot * 20 + 6] < speedNum * slotData[slot * 20 + 4] / speedDen - 1024) {
                                    slotData[slot * 20 + 6] += 1024;
                                } else if (slotData[slot * 20 + 6] > speedNum * slotData[slot * 20 + 4] / speedDen + 1024) {
                                    slotData[slot * 20 + 6] -= 1024;
                                }

                                if (slotData[slot * 20 + 7] < speedNum * slotData[slot * 20 + 5] / speedDen - 1024) {
                                    slotData[slot * 20 + 7] += 1024;
                                } else if (slotData[slot * 20 + 7] > speedNum * slotData[slot * 20 + 5] / speedDen + 1024) {
                                    slotData[slot * 20 + 7] -= 1024;
                                } else if (slotData[slot * 20 + 8] == 3) {
                                    slotData[slot * 20 + 7] = slotData[slot * 20 + 5];
                                    slotData[slot * 20 + 6] = slotData[slot * 20 + 4];
                                }
                            }

                            // A slot moves on an axis only while more than a quarter unit from its
                            // target there, so it settles within that distance.
                            if (slotData[slot * 20 + 6] != 0 && (slotData[slot * 20 + 0] - slotData[slot * 20 + 2] > 16384 || slotData[slot * 20 + 0] - slotData[slot * 20 + 2] < -16384)) {
                                slotData[slot * 20 + 0] += slotData[slot * 20 + 6] * frameDelta >> 6;
                            }

                            if (slotData[slot * 20 + 7] != 0 && (slotData[slot * 20 + 1] - slotData[slot * 20 + 3] > 16384 || slotData[slot * 20 + 1] - slotData[slot * 20 + 3] < -16384)) {
                                slotData[slot * 20 + 1] += slotData[slot * 20 + 7] * frameDelta >> 6;
                            }

                            if (slotData[slot * 20 + 3] > playerData[1] && slot / 20 == 0 || slotData[slot * 20 + 3] < playerData[1] && slot / 20 == 1) {
                                chaseBall(slot);
                            }
                        }

                        // A home slot at its target within 1.5 units of the ball during a contest
                        // acts: in state 9 it takes the ball, otherwise it joins, raising its
                        // team's joiner count and pushing the balance 30 toward its side.
                        if (slotData[slot * 20 + 0] - slotData[slot * 20 + 2] < 16384 && slotData[slot * 20 + 0] - slotData[slot * 20 + 2] > -16384 && slotData[slot * 20 + 1] - slotData[slot * 20 + 3] < 16384 && slotData[slot * 20 + 1] - slotData[slot * 20 + 3] > -16384 && isHomeSlot(slot) && playerMotion[2] == 1 && slotData[slot * 20 + 0] - playerData[0] < 98304 && slotData[slot * 20 + 0] - playerData[0] > -98304 && slotData[slot * 20 + 1] - playerData[1] < 98304 && pauseTimer == 0 && slotData[slot * 20 + 1] - playerData[1] > -98304) {
                            if (slotData[slot * 20 + 8] == 9) {
                                resetTeamSlots(true, slot / 10);
                                playerData[9] = slot;
                                setSlotState(slot, 9);
                                activeTeam = slot / 10;
                            } else if (slotData[slot * 20 + 8] != 4) {
                                ++playerMotion[4 + slot / 10];
                                setSlotState(slot, 4);
                                setSlotModeAndDelay(slot, 64, 88);
                                slotData[slot * 20 + 10] = slot / 10 * 4;
                                slotData[slot * 20 + 4] = 0;
                                slotData[slot * 20 + 5] = 0;
                                if (slot / 10 == 0) {
                                    playerMotion[3] += 30;
                                } else {
                                    playerMotion[3] -= 30;
                                }
                            } else {
                                chaseBall(slot);
                            }
                        }

                        // Every eighth tick team 1's chaser is re-picked while team 0 attacks, and
                        // idle slots re-aim at the ball.
                        if ((tickCounter & 7) == 0) {
                            if (activeTeam == 0) {
                                pickNearestAttacker();
                            }

                            if (slotData[slot * 20 + 8] == 0) {
                                chaseBall(slot);
                            }
                        }

                        // The carrier drags the ball with it.
                        if (playerData[9] == slot) {
                            playerData[0] = slotData[slot * 20 + 0];
                            playerData[1] = slotData[slot * 20 + 1];
                        }

                        // Pickup of a loose ball: not by the releasing slot unless the ball has
                        // stopped, not by ignoredSlot, within 1 unit plus reach (half a unit when
                        // both the slot's team and selectedTeam are 1), below 3 units high, with
                        // vertical speed under 5120, with x speed under the band for its height,
                        // and for home slots only when the ball is loose or on the ground.
                        int team = slot / 10;
                        if (playerData[9] < 0 && (playerData[9] != -(slot + 1) || playerData[4] == 0 && playerData[5] == 0) && slot != ignoredSlot
                                && slotData[slot * 20 + 0] - playerData[0] < (2 - (selectedTeam & team) << 15) + reach
                                && slotData[slot * 20 + 0] - playerData[0] > -(2 - (selectedTeam & team) << 15) - reach
                                && slotData[slot * 20 + 1] - playerData[1] < (2 - (selectedTeam & team) << 15) + reach
                                && slotData[slot * 20 + 1] - playerData[1] > -(2 - (selectedTeam & team) << 15) - reach
                                && playerData[6] < 196608 && playerData[7] < 5120 && pauseTimer == 0
                                && (playerData[6] > 32768 && playerData[6] < 131072 && playerData[4] < 10 + 5 * fastFlag << 14 && playerData[4] < 10 + 5 * fastFlag << 14
                                || playerData[4] < 1 + 2 * fastFlag << 14 && playerData[4] < 1 + 2 * fastFlag << 14)
                                && (!isHomeSlot(slot) || activeTeam == -1 || playerData[6] == 0)) {
                            // A team-0 slot with last key 1 or 2 lets the ball go; stage (0,1)
                            // counts that as two goals and bars the slot from picking it up again.
                            if (slot < 10 && (SoundPlayer.lastPressedKeys == 1 || SoundPlayer.lastPressedKeys == 2)) {
                                if (isCommandActive(0, 1)) {
                                    resultFlags[2] = 1;
                                    resultFlags[0] = 1;
                                    ignoredSlot = slot;
                                }
                            } else {
                                fastFlag = 0;
                                phaseLatch = 0;
                                // In these stages a team-1 pickup is a failure.
                                if (slot / 10 == 1 && (isCommandActive(0, 0) || isCommandActive(0, 2) || isCommandActive(0, 3) || isCommandActive(0, -2) || isCommandActive(0, -1) || isCommandActive(2, 1))) {
                                    roundOver = 1;
                                    roundCount += 2;
                                    return;
                                }

                                if (slot / 10 == 0 && (isCommandActive(2, 1) || isCommandActive(2, 2) || isCommandActive(0, 1) && resultFlags[0] == 1)) {
                                    resultFlags[1] = 1;
                                } else if (UiHelper.workVars[18] == 3 && slotData[slot * 20 + 17] == 2) {
                                    resultFlags[1] = 1;
                                    timerDelay = 1;
                                }

                                if (slot / 10 == 0 && isCommandActive(0, 3)) {
                                    resultFlags[0] = 1;
                                }

                                int roll;
                                if ((roll = nextRandom() & 0xff) < 0) {
                                    roll *= -1;
                                }

                                // roll is 0-255, so a ball under half a unit high is kicked to
                                // touch with chance 16/256 and a higher one with 4/256, only
                                // between y 30 and 98 units and outside modes 2 and 3.
                                if ((playerData[6] < 32768 && roll < 16 || roll < 4) && playerData[1] > 1966080 && playerData[1] < 6422528 && UiHelper.workVars[17] != 2 && UiHelper.workVars[17] != 3) {
                                    kickToTouch(slot, playerData[0], playerData[1]);
                                    return;
                                }

                                // -(playerData[9] + 1) recovers the releasing slot from its -(slot
                                // + 1) mark; a loose ball (-99) gives 98, which assignPatternRoles
                                // rejects.
                                assignPatternRoles(-(playerData[9] + 1), slot);
                                if (playerData[6] > 131072) {
                                    setSlotModeAndDelay(slot, 288, 0);
                                }

                                playerData[9] = slot;
                                pickPlaySide(slot);
                                playerData[6] = 65536;
                                activeTeam = playerData[9] / 10;

                                // The new carrier chases, every other slot heads for its formation
                                // spot around x 32 units relative to the carrier's y, and all
                                // slots go to state 0.
                                for (int other = 0; other < 20; ++other) {
                                    int otherTeam = other / 10;
                                    if (other == playerData[9]) {
                                        if (otherTeam == 0) {
                                            focusSlot = other;
                                        }

                                        chaseBall(other);
                                    } else {
                                        moveSlotTowards(other, 32 + slotX(other) << 16, slotData[playerData[9] * 20 + 1] + (slotY(other) << 16));
                                    }

                                    setSlotState(other, 0);
                                }

                                if (slot / 10 == 1) {
                                    pickNearestDefender();
                                } else {
                                    pickNearestAttacker();
                                }
                            }
                        }

                        // Decisions around a carried ball, skipped during a contest and for
                        // cooling slots.
                        if (playerMotion[2] == 0 && playerData[9] >= 0 && slotData[slot * 20 + 8] != 6) {
                            if (slot == playerData[9] && slot / 20 == 1 && slotData[slot * 20 + 1] > 5636096) {
                                considerSwitch();
                            }

                            // A team-1 carrier within 28 units of y 0 tries its team's full meter.
                            if (activeTeam == 1 && playerData[9] == slot && playerData[9] / 10 == 1 && playerData[1] < 1835008 && sideMeter >= 4096) {
                                tryOpponentShot(slot);
                            }

                            // While team 1 carries, a team-0 slot within 2 units that is not
                            // boosting makes the team-1 side decide: with a full team-1 meter a
                            // 1-in-4 roll calls tryOpponentShot(slot), otherwise considerSwitch
                            // lets the carrier kick or pass.
                            if (activeTeam == 1 && playerData[9] / 10 == 1 && playerData[9] / 10 != slot / 10 && slotData[slot * 20 + 8] != 10 && slotData[slot * 20 + 0] - playerData[0] < 131072 && slotData[slot * 20 + 0] - playerData[0] > -131072 && slotData[slot * 20 + 1] - playerData[1] < 131072 && slotData[slot * 20 + 1] - playerData[1] > -131072 && pauseTimer == 0 && !isCommandActive(2, 0)) {
                                if (sideMeter >= 4096 && (nextRandom() & 3) == 1) {
                                    tryOpponentShot(slot);
                                } else {
                                    considerSwitch();
                                }
                            }

                            // While team 0 carries, an opposing slot within 3 units that is not
                            // diving dives at the ball's predicted spot.
                            if (activeTeam == 0 && slotData[slot * 20 + 8] != 3 && playerData[9] / 10 != slot / 10 && slotData[slot * 20 + 0] - playerData[0] < 196608 && slotData[slot * 20 + 0] - playerData[0] > -196608 && slotData[slot * 20 + 1] - playerData[1] < 196608 && slotData[slot * 20 + 1] - playerData[1] > -196608) {
                                startSlotMove(slot);
                            }

                            // Tackle by an opponent within 1.5 units with counter 18 at 0, while
                            // the carrier is not diving. roll is 0-7 and succeeds when it exceeds
                            // twice the carrier's role: role 0 needs 1-7 (7 in 8), role 1 needs
                            // 3-7, role 2 needs 5-7 (3 in 8); a boosting carrier cannot be
                            // tackled.
                            if (playerData[9] >= 0 && playerData[9] / 10 != slot / 10 && slotData[playerData[9] * 20 + 8] != 3 && slotData[slot * 20 + 0] - playerData[0] < 98304 && slotData[slot * 20 + 0] - playerData[0] > -98304 && slotData[slot * 20 + 1] - playerData[1] < 98304 && pauseTimer == 0 && slotData[slot * 20 + 18] == 0 && slotData[slot * 20 + 1] - playerData[1] > -98304) {
                                int roll = nextRandom() & 7;
                                if (isCommandActive(2, 0) && slot / 10 == 0) {
                                    if (slotData[focusSlot * 20 + 8] == 3) {
                                        resultFlags[0] = 1;
                                        return;
                                    }

                                    roundOver = 1;
                                    roundCount += 2;
                                    beginPlay(2, 0);
                                    return;
                                }

                                // A team-1 tackler with roll above 4, or at y 86 units or more,
                                // first tries team 1's meter.
                                if (slot / 10 == 1 && (roll > 4 || playerData[1] >= 5636096)) {
                                    tryOpponentShot(slot);
                                    setSlotState(slot, 9);
                                    setSlotMode(slot, 0);
                                }

                                if (roll > slotData[playerData[9] * 20 + 17] * 2 && slotData[playerData[9] * 20 + 8] != 9 && slotData[playerData[9] * 20 + 8] != 10) {
                                    if (isCommandActive(0, 0) || isCommandActive(0, 1) || isCommandActive(0, 2) || isCommandActive(0, 3) || isCommandActive(0, -2) || isCommandActive(0, -1) || isCommandActive(1, 1) || isCommandActive(1, 2)) {
                                        roundOver = 1;
                                        roundCount += 2;
                                        return;
                                    }

                                    // A boosting tackler steals the ball: the old carrier cools
                                    // down and steps back, and the tackler becomes carrier with a
                                    // target 20 units up in y. Otherwise the tackle starts a
                                    // contest.
                                    if (slotData[slot * 20 + 8] == 9) {
                                        phaseLatch = 0;
                                        setSlotCooldown(playerData[9]);
                                        setSlotModeAndDelay(playerData[9], 256, 0);
                                        setSlotModeAndDelay(playerData[9], 378, -2);
                                        if (isCommandActive(1, 3) && slot / 10 == 0) {
                                            timerDelay = 1;
                                        }

                                        stepBack(playerData[9]);
                                        playerData[9] = slot;
                                        activeTeam = slot / 10;
                                        moveSlotTowards(slot, playerData[0], playerData[1] + 1310720);
                                    } else {
                                        if (isCommandActive(1, 3) || isCommandActive(1, 2) || isCommandActive(1, 1)) {
                                            roundOver = 1;
                                            roundCount += 2;
                                            return;
                                        }

                                        startContest(slot, playerData[9]);
                                    }
                                } else {
                                    if (isCommandActive(1, 1)) {
                                        resultFlags[1] = 1;
                                        timerDelay = 1;
                                    }

                                    setSlotCooldown(slot);
                                    if (slotData[playerData[9] * 20 + 8] == 9 || slotData[playerData[9] * 20 + 8] == 10) {
                                        setSlotModeAndDelay(playerData[9], 256, 0);
                                        setSlotModeAndDelay(slot, 378, -2);
                                        stepBack(slot);
                                    }

                                    for (int teammate = slot / 10 * 10; teammate < (slot / 10 + 1) * 10; ++teammate) {
                                        chaseBall(teammate);
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }

        // cooldown counts update calls, not milliseconds.
        if (cooldown > 0) {
            --cooldown;
        }

    }

    /**
     * Uses a full meter (4096) for the slot's team to launch a boost. The meter is then emptied
     * and the slot holds for 1024 ms. A negative slot (no player picked) does nothing.
     */
    private static void attemptBoostShot(int slot) {
        int team;
        if (slot >= 0 && ((team = slot / 10) == 0 && boostMeter >= 4096 || team == 1 && sideMeter >= 4096)) {
            if (team == 0) {
                shotTimerA = 4096;
                lastSlotA = slot;
            } else {
                shotTimerB = 4096;
                lastSlotB = slot;
            }

            setSlotState(slot, 9);
            if (team == 1) {
                // A boosted team-1 slot becomes nextSlot, the one chaseBall sends straight at the
                // ball while team 0 attacks.
                nextSlot = slot;
            }

            slotData[slot * 20 + 19] = 1024;
            SoundPlayer.queueSound(5, 1);
            if (team == 0) {
                boostMeter = 0;
            } else {
                sideMeter = 0;
            }

        }
    }

    /**
     * Spends the team's full meter. Deep in the opponent half (team 0 past y 96 units, team 1
     * below 32) the slot dives 20 units forward with animation 168 in state 3, and
     * advanceSlotTimer cools it when the dive ends; elsewhere it boosts as attemptBoostShot does,
     * except that stage (1,2) counts a boost as a failure.
     */
    private static void attemptShot(int slot) {
        int team = slot / 10;
        if (slot >= 0 && slot < 20) {
            if (team == 0 && boostMeter >= 4096 || team == 1 && sideMeter >= 4096) {
                if (team == 0) {
                    shotTimerA = 4096;
                    lastSlotA = slot;
                } else {
                    shotTimerB = 4096;
                    lastSlotB = slot;
                }

                if (team == 0 && slotData[slot * 20 + 1] > 6291456 || team == 1 && slotData[slot * 20 + 1] < 2097152) {
                    if (isCommandActive(1, 2) && team == 0) {
                        resultFlags[1] = 1;
                    }

                    setSlotModeAndDelay(slot, 168, -2);
                    setSlotState(slot, 3);
                    slotData[slot * 20 + 13] = 100;
                    int side = team == 0 ? 1 : -1;
                    SoundPlayer.queueSound(5, 1);
                    setMoveTarget(slot, slotData[slot * 20 + 0], slotData[slot * 20 + 1] + side * 1310720, 41506);
                } else {
                    setSlotState(slot, 9);
                    if (isCommandActive(1, 2)) {
                        roundCount += 2;
                        roundOver = 1;
                    } else {
                        SoundPlayer.queueSound(5, 1);
                        setSlotState(slot, 9);
                        slotData[slot * 20 + 19] = 1024;
                        if (team == 0) {
                            boostMeter = 0;
                        } else {
                            sideMeter = 0;
                        }

                    }
                }
            }
        }
    }

    /**
     * Puts the slot in state 6 with counter 20 + roll + (20 - slot % 10) * 5, roll 0-63, so index
     * 0 of a team waits 120-183 and index 9 waits 75-138; a negative slot is ignored.
     */
    private static void setSlotCooldown(int slot) {
        if (slot >= 0) {
            int roll;
            if ((roll = nextRandom() & 0x3f) < 0) {
                roll *= -1;
            }

            int delay = roll + (20 - slot % 10) * 5;
            slotData[slot * 20 + 12] = 20 + delay;
            setSlotState(slot, 6);
        }
    }

    /**
     * Flips the formation only near the edges: x below 15 units plays to side 1, above 49 units to
     * side -1, and in between the side is kept.
     */
    private static void pickPlaySide(int slot) {
        if (slotData[slot * 20 + 0] < 983040) {
            setPlaySide(1);
        } else if (slotData[slot * 20 + 0] > 3211264) {
            setPlaySide(-1);
        }
    }

    /**
     * True only in the staged mode when workVars[18] equals mode and stageIndex equals stage, so
     * each call recognises one specific stage.
     */
    public static boolean isCommandActive(int mode, int stage) {
        return UiHelper.workVars[17] == 2 && UiHelper.workVars[18] == mode && stageIndex == stage;
    }

    /**
     * Sets up a staged-mode stage: clears the goal flags and timers, lays out team 0's kickoff,
     * then applies the stage's own placement and pre-sets the goals it does not test; the meter
     * starts full only in stage (1,3).
     */
    private static void beginPlay(int modeArg, int stageArg) {
        resetTransitionState();
        resetBallTimers();

        for (int flag = 0; flag < 3; ++flag) {
            resultFlags[flag] = 0;
        }

        setPhase(0, 1);
        // The carrier is first pulled back 10 units in y; several stages below pull it back again.
        slotData[playerData[9] * 20 + 1] -= 655360;
        actionTimer = 0;
        timerDelay = -1;
        retryCount = 0;
        holdTimer = 0;
        switch (modeArg) {
            case 0:
                // Cases fall through: stages -2, -1 and 2 set goals 1 and 2, stage 3 sets goal 2,
                // stage 1 sets none, and all of these move the carrier a further 10 units back
                // before stage 0's shared layout, which also starts play.
                switch (stageArg) {
                    case -2:
                    case -1:
                    case 2:
                        resultFlags[1] = 1;
                    case 3:
                        resultFlags[2] = 1;
                    case 1:
                        int carrier = playerData[9];
                        slotData[carrier * 20 + 1] -= 655360;
                    case 0:
                        for (int slot = 0; slot < 20; ++slot) {
                            // Only slots outside the home three and other than 16 and 19 take
                            // part; the rest are parked at Integer.MIN_VALUE, and stage -2 also
                            // moves team 1 up 20 units.
                            if (!isHomeSlot(slot) && slot != 19 && slot != 16) {
                                if (stageArg == -2 && slot / 10 == 1) {
                                    slotData[slot * 20 + 1] += 1310720;
                                }

                                setSlotState(slot, 0);
                            } else {
                                slotData[slot * 20 + 0] = Integer.MIN_VALUE;
                                slotData[slot * 20 + 1] = Integer.MIN_VALUE;
                            }
                        }

                        activeTeam = 0;
                        inPlay = 1;
                    default:
                        break;
                }
                break;
            case 1:
                switch (stageArg) {
                    case 1:
                        resultFlags[1] = 1;
                        resultFlags[2] = 1;

                        for (int slot = 10; slot < 20; ++slot) {
                            // Precedence makes this (x + ball x) >> 1, placing each team-1 slot
                            // halfway to the ball in x.
                            slotData[slot * 20 + 0] = slotData[slot * 20 + 0] + playerData[0] >> 1;
                        }
                        break;
                    case 2:
                        for (int slot = 0; slot < 20; ++slot) {
                            if (isHomeSlot(slot)) {
                                slotData[slot * 20 + 0] = Integer.MIN_VALUE;
                                slotData[slot * 20 + 1] = Integer.MIN_VALUE;
                            } else {
                                slotData[slot * 20 + 1] += 1966080;
                            }
                        }

                        resultFlags[2] = 1;
                        break;
                    case 3:
                        resultFlags[1] = 1;
                        resultFlags[2] = 1;
                        setPhase(1, 1);
                        focusSlot = 2;

                        for (int slot = 0; slot < 10; ++slot) {
                            if (slot != 2) {
                                slotData[slot * 20 + 1] -= 655360;
                            }
                        }

                        for (int slot = 10; slot < 20; ++slot) {
                            if (slot != playerData[9]) {
                                slotData[slot * 20 + 1] += 655360;
                            }
                        }
                        break;
                    default:
                        break;
                }
                break;
            case 2:
                switch (stageArg) {
                    case 0:
                        for (int slot = 0; slot < 20; ++slot) {
                            if (isHomeSlot(slot)) {
                                setPhase(1, 1);
                                focusSlot = 2;
                            }

                            if (slot < 10) {
                                slotData[slot * 20 + 0] += 131072;
                            }
                        }

                        resultFlags[1] = 1;
                        resultFlags[2] = 1;
                        break;
                    case 1:
                        resultFlags[2] = 1;
                        resetFormation(0, 2097152, 4194304);
                        break;
                    case 2:
                        resultFlags[2] = 1;
                        placeFormation(0, 2097152, -1);
                        break;
                    default:
                        break;
                }
                break;
            // Lays out the formation-only start (setPhase with -1) and queues pattern row
            // stageIndex + 1 for assignPatternRoles.
            case 3:
                resultFlags[2] = 1;
                setPhase(0, -1);
                shuffleCounter = stageIndex + 1;
                break;
            default:
                break;
        }

        if (!isCommandActive(1, 3)) {
            boostMeter = 0;
        } else {
            boostMeter = 4096;
        }

    }

    /**
     * Kickoff layout shifted 18 units back toward the team's own end.
     */
    private static void startDropout(int team) {
        setupKickoff(team, 0, 1);
    }

    /**
     * Kickoff layout without the shift; mode -1 selects the formation-only layout.
     */
    private static void setPhase(int team, int mode) {
        setupKickoff(team, mode, 0);
    }

    /**
     * Resets every slot and lays out a kickoff for team: its index 6 holds the ball at (32, 64)
     * units, its home slots stand at x 12, 25 and 38 units on a row 20 units toward its own end
     * (44 for team 0, 84 for team 1), and the rest take formation offsets from that row. In free
     * mode or with mode -1 slot 3 holds the ball and all slots take plain formation spots. Every
     * slot ends in state 1, which updateMenuInput reads as waiting for the kick.
     */
    private static void setupKickoff(int team, int mode, int shifted) {
        if (GameRenderer.rendered && (UiHelper.workVars[17] != 2 || UiHelper.workVars[18] != 1)) {
            SoundPlayer.queueSound(2, 1);
        }

        int rowOffset = 0;
        inPlay = 0;
        phaseLatch = 0;
        // In the staged mode team 0 starts with a full meter.
        if (UiHelper.workVars[17] == 2) {
            boostMeter = 4096;
        } else {
            boostMeter = 0;
        }

        sideMeter = 0;
        resetTeamSlots(true, team);
        clearSlotFlags();
        shuffleCounter = 0;
        patternIndex[0] = 0;
        lastPlaySide = 1;
        activeTeam = team;
        // The carrier is chosen here, but the ball is re-read from it after the loop once the new
        // positions are written.
        if (UiHelper.workVars[17] == 3 || mode == -1) {
            playerData[9] = 3;
            playerData[0] = slotData[playerData[9] * 20 + 0];
            playerData[1] = slotData[playerData[9] * 20 + 1];
            playerMotion[2] = 1;
            focusSlot = 3;
        } else {
            playerData[9] = team * 10 + 3 + 3;
            // focusSlot becomes 6 for team 0 and 4 for team 1.
            focusSlot = 3 - 2 * team + 3;
        }

        nextSlot = 16;
        patternIndex[0] = 0;
        patternIndex[1] = 0;
        playerData[6] = 65536;
        cameraX = 1638400;
        cameraY = 4194304;

        for (int slot = 0; slot < 20; ++slot) {
            for (int field = 0; field < 20; ++field) {
                slotData[slot * 20 + field] = 0;
            }

            setSlotModeAndDelay(slot, 1, -2);
            int slotTeam;
            if ((slotTeam = slot / 10) == 0) {
                rowOffset = -20;
            } else if (slotTeam == 1) {
                rowOffset = 20;
            }

            if (UiHelper.workVars[17] != 3 && mode != -1) {
                if (slotTeam == team && slot == team * 10 + 3 + 3) {
                    slotData[slot * 20 + 0] = 2097152;
                    slotData[slot * 20 + 1] = 4194304;
                    playerData[9] = slot;
                } else if (slot < slotTeam * 10 + 3) {
                    slotData[slot * 20 + 0] = 64 * (slot - slotTeam * 10 + 1) / 5 << 16;
                    slotData[slot * 20 + 1] = rowOffset + 64 << 16;
                } else {
                    slotData[slot * 20 + 0] = 32 + slotX(slot) << 16;
                    slotData[slot * 20 + 1] = slotY(slot) + rowOffset + 64 << 16;
                }

                // A team-1 dropout adds 18 units to every y; a team-0 dropout subtracts 18.
                if (shifted == 1) {
                    int shift;
                    if (team == 1) {
                        shift = 1179648;
                    } else {
                        shift = -1179648;
                    }

                    slotData[slot * 20 + 1] += shift;
                }
            } else {
                slotData[slot * 20 + 0] = 32 + slotX(slot) << 16;
                slotData[slot * 20 + 1] = 64 + slotY(slot) << 16;
            }

            slotData[slot * 20 + 8] = 1;
            slotData[slot * 20 + 10] = slotTeam * 4;
        }

        playerMotion[2] = 0;
        playerData[0] = slotData[playerData[9] * 20 + 0];
        playerData[1] = slotData[playerData[9] * 20 + 1];
    }

    /**
     * Integrates the ball only while no slot carries it: ground velocity moves it per 64 ms and,
     * while vertical speed is non-zero, loses about 1/64 of itself per 64 ms; height follows
     * vertical speed, which follows the acceleration. Landing marks the ball loose, sets fastFlag
     * and keepTouchPoint, and bounces it with two thirds of its vertical speed.
     */
    private static void updateBallPhysics() {
        if (playerData[9] < 0) {
            if (playerData[4] != 0) {
                playerData[0] += playerData[4] * frameDelta >> 6;
            }

            if (playerData[5] != 0) {
                playerData[1] += playerData[5] * frameDelta >> 6;
            }

            if (playerData[7] != 0) {
                playerData[4] -= (playerData[4] >> 6) * frameDelta >> 6;
                playerData[5] -= (playerData[5] >> 6) * frameDelta >> 6;
                playerData[6] += playerData[7] * frameDelta >> 6;
                if (playerData[6] < 0) {
                    ignoredSlot = -1;
                    fastFlag = 1;
                    playerData[9] = -99;
                    activeTeam = -1;
                    keepTouchPoint = true;
                    playerData[6] = 0;
                    playerData[7] = -(playerData[7] * 2 / 3);
                    // With x speed 0 and either y speed 0 or a rebound not below -10240, speeds
                    // are only scaled by 10/16 in the scripted stage or 12/16 elsewhere.
                    if (playerData[4] == 0 && (playerData[5] == 0 || playerData[7] >= -10240)) {
                        if (UiHelper.workVars[17] == 2 && UiHelper.workVars[18] == 3) {
                            playerData[4] = 10 * playerData[4] / 16;
                            playerData[5] = 10 * playerData[5] / 16;
                        } else {
                            playerData[4] = 12 * playerData[4] / 16;
                            playerData[5] = 12 * playerData[5] / 16;
                        }
                    } else {
                        // random bounce
                        switch (nextRandom() & 7) {
                            case 1:
                                playerData[4] = playerData[4] * 2 / 3;
                                break;
                            // Case 2 falls through, cutting both speeds by a third; cases 3 and 4
                            // cut only y, and case 0 changes nothing.
                            case 2:
                                playerData[4] = playerData[4] * 2 / 3;
                            case 3:
                            case 4:
                                playerData[5] = playerData[5] * 2 / 3;
                                break;
                            case 5:
                                playerData[4] = playerData[4] * 2 / 3;
                                playerData[5] = playerData[5] * 2;
                                break;
                            case 6:
                                playerData[4] = playerData[4] * 2;
                                playerData[5] = playerData[5] * 2 / 3;
                                break;
                            case 7:
                                playerData[4] = playerData[4] / 2;
                                playerData[5] = playerData[5] / 2;
                                break;
                            default:
                                break;
                        }

                        // After the random change every bounce halves the ground speed, and
                        // components under 16 in size stop.
                        playerData[4] = playerData[4] >> 1;
                        playerData[5] = playerData[5] >> 1;
                        if (playerData[4] < 16 && playerData[4] > -16) {
                            playerData[4] = 0;
                        }

                        if (playerData[5] < 16 && playerData[5] > -16) {
                            playerData[5] = 0;
                        }
                    }
                }
            }

            // Acceleration updates vertical speed after the height step, so this frame's height
            // used the previous speed.
            if (playerData[8] != 0) {
                playerData[7] += playerData[8] * frameDelta >> 6;
            }

            // While the ball is free, chasers are reassigned every frame.
            assignChasers();
        }
    }

    /**
     * The camera follows the ball except during pauses and messages, where it keeps the last play
     * position.
     */
    private static void saveCameraTarget() {
        if (pauseTimer == 0 && transition == 0) {
            cameraX = playerData[0];
            cameraY = playerData[1];
        }
    }

    /**
     * Advances the message queue; past the fourth slot or at an empty (-1) slot the transition
     * ends.
     */
    private static void nextCommand() {
        holdTimer = 0;
        commandIndex++;
        if (commandIndex >= 4 || commandType[commandIndex] == -1) {
            transition = 0;
        }
    }

    /**
     * Maps roundCount to the next value, -1 meaning start play. With r = (index - 1) % 3, r 0
     * gives -1, r 1 (after a success) jumps 2 ahead, and r 2 (after a failure) goes back 2.
     * Example: 2 becomes 4 (next stage), 3 becomes 1 (retry), 4 becomes -1 (play).
     */
    private static int nextRoundIndex(int index) {
        int remainder;
        if ((remainder = (index - 1) % 3) == 0) {
            return -1;
        }

        if (remainder == 1) {
            return index + 3 - remainder;
        }

        return index - 2;
    }

    /**
     * Runs while a staged round is over and waits for key 16 or 64. The first press after entry
     * lifts roundCount from 0 to 1; stage (1,0) moves straight on; otherwise nextRoundIndex
     * chooses between playing, advancing the stage and retrying.
     */
    private static void handleRoundEndInput() {
        if (SoundPlayer.pressedKeys != 16 && SoundPlayer.pressedKeys != 64 || roundOver != 1) {
            if (SoundPlayer.pressedKeys == 16 && roundOver == 0 && playerData[9] >= 0 && playerData[9] / 10 == 0 && slotData[playerData[9] * 20 + 8] == 1) {
                for (int slot = 0; slot < 20; ++slot) {
                    setSlotState(slot, 0);
                }
            }
            return;
        }

        if (roundCount == 0) {
            roundCount++;
        } else if (isCommandActive(1, 0)) {
            roundCount += 3;
            stageIndex++;
            beginPlay(UiHelper.workVars[18], stageIndex);
        } else {
            int next;
            // timerDelay 0 leaves checkFinish idle, and stage (0,4) goes straight into the
            // conversion.
            if ((next = nextRoundIndex(roundCount)) == -1) {
                roundOver = 0;
                timerDelay = 0;
                if (isCommandActive(0, 4)) {
                    startConversion();
                }
            } else if (next > roundCount) {
                roundCount = next;
                stageIndex++;
                // Last stage per set: 4 for set 0, 3 for set 1, 2 for set 2 and 6 for set 3;
                // beyond it the game returns to sub-state 1 with set 0.
                if (UiHelper.workVars[18] == 0 && stageIndex > 4 || UiHelper.workVars[18] == 1 && stageIndex > 3 || UiHelper.workVars[18] == 2 && stageIndex > 2
                        || UiHelper.workVars[18] == 3 && stageIndex > 6) {
                    stageIndex = 0;
                    roundOver = 0;
                    UiHelper.workVars[18] = 0;
                    AppState.selectedMove = 0;
                    AppState.setSubState(1);
                    beginPlay(UiHelper.workVars[18], stageIndex);
                    SoundPlayer.stopAllSounds();
                    SoundPlayer.pressedKeys = 0;
                } else {
                    beginPlay(UiHelper.workVars[18], stageIndex);
                }
            } else {
                roundCount = next;
                beginPlay(UiHelper.workVars[18], stageIndex);
            }
        }

        SoundPlayer.pressedKeys = 0;
    }

    /**
     * Free-mode keys: 2 and 1 pass toward larger and smaller x, 4 kicks long, 8 kicks high, 16
     * spends the meter and 32 pauses; every handled key except 32 is consumed.
     */
    private static void handleFreeModeInput() {
        if (SoundPlayer.pressedKeys == 2) {
            SoundPlayer.pressedKeys = 0;
            passBall(1);
            return;
        }

        if (SoundPlayer.pressedKeys == 1) {
            SoundPlayer.pressedKeys = 0;
            passBall(-1);
            return;
        }

        if (SoundPlayer.pressedKeys == 4) {
            SoundPlayer.pressedKeys = 0;
            kickLong();
            return;
        }

        if (SoundPlayer.pressedKeys == 8) {
            SoundPlayer.pressedKeys = 0;
            kickHigh();
            return;
        }

        if (SoundPlayer.pressedKeys == 16) {
            SoundPlayer.pressedKeys = 0;
            attemptShot(playerData[9]);
            return;
        }

        if (SoundPlayer.pressedKeys == 32) {
            flashFlag = 1;
            AppState.setSubState(5);
            SoundPlayer.stopAllSounds();
        }
    }

    /**
     * Input is read after the simulation, so presses act on this frame's state and are consumed by
     * setting pressedKeys to 0.
     */
    private static void updateMenuInput() {
        // The staged mode does not use the message queue; the other modes clear shotMarker, which
        // only the scripted clock reads.
        if (UiHelper.workVars[17] == 2) {
            transition = 0;
        } else {
            shotMarker = 0;
        }

        // In the scripted stage only key 32 gets through, so play there is driven by lastCommand.
        if (UiHelper.workVars[17] == 2 && roundOver == 0 && UiHelper.workVars[18] == 3) {
            if (SoundPlayer.pressedKeys != 32) {
                SoundPlayer.pressedKeys = 0;
            }

            if (SoundPlayer.lastPressedKeys != 32) {
                SoundPlayer.lastPressedKeys = 0;
            }
        }

        if (SoundPlayer.pressedKeys == 32) {
            flashFlag = 1;
            AppState.setSubState(5);
            SoundPlayer.stopAllSounds();
        }

        // With the exit action pending, a confirm leaves for sub-state 6 at once.
        if (pendingAction == 6 && (SoundPlayer.pressedKeys == 16 || SoundPlayer.pressedKeys == 64)) {
            AppState.setSubState(6);
        }

        if (transition > 0 || pauseTimer > 0 || roundOver > 0) {
            if (SoundPlayer.pressedKeys == 8) {
                holdTimer++;
                SoundPlayer.pressedKeys = 0;
            } else if (SoundPlayer.pressedKeys == 4) {
                holdTimer--;
                if (holdTimer < 0) {
                    holdTimer = 0;
                }

                SoundPlayer.pressedKeys = 0;
            }
        }

        // A confirm, pressed or scripted, ends the pause: -1 makes updateFrame fire the pending
        // action next frame.
        if (pauseTimer > 0 && (SoundPlayer.pressedKeys == 16 || lastCommand == 16 || SoundPlayer.pressedKeys == 64)) {
            pauseTimer = -1;
            SoundPlayer.pressedKeys = 0;
            lastCommand = 0;
        }

        if (transition == 1 && (SoundPlayer.pressedKeys == 16 || lastCommand == 16 || SoundPlayer.pressedKeys == 64)) {
            nextCommand();
            SoundPlayer.pressedKeys = 0;
            lastCommand = 0;
        }

        if (UiHelper.workVars[17] == 2 && roundOver == 1) {
            handleRoundEndInput();
            return;
        }

        if (UiHelper.workVars[17] == 3) {
            handleFreeModeInput();
            return;
        }

        // The block below handles every case except a kickoff, which needs key 16 (or a running
        // scripted clock) with a carrier in state 1, no aiming, no pause, conversion or message;
        // that case falls to the end of the method.
        if (SoundPlayer.pressedKeys != 16 && shotMarker <= 0 || playerData[9] < 0 || playerData[9] >= 20 || slotData[playerData[9] * 20 + 8] != 1 || phaseLatch != 0
                || ((menuState == 0 ? 1 : 0) & (pauseTimer == 0 ? 1 : 0)) == 0 || transition != 0) {
            if (SoundPlayer.pressedKeys == 16 && playerData[9] >= 0 && playerData[9] < 20 && phaseActive == 1) {
                // For a carrier 0-19 the division gives 0, so the tolerance is 33 of the ±255
                // swing.
                int tolerance = playerData[9] / 20 * 16 + 33;
                SoundPlayer.pressedKeys = 0;
                setSlotModeAndDelay(playerData[9], 296, -2);
                // Heading 2 when the ball is within 5 units of x 0, otherwise 6.
                if (playerData[0] < 327680) {
                    slotData[playerData[9] * 20 + 10] = 2;
                } else {
                    slotData[playerData[9] * 20 + 10] = 6;
                }

                if (swingAngle >= -tolerance && swingAngle <= tolerance) {
                    pendingSide = 0;
                } else {
                    pendingSide = 1;
                }

                SoundPlayer.pressedKeys = 0;
                return;
            }

            // Team 0 in possession: keys 2 and 1 (or scripted 2 and 1) pass toward larger and
            // smaller x, 4 and 8 kick long and high except in stage (1,2), and 16 spends the
            // meter, after which set 1 of the staged mode sets it to 3968.
            if (activeTeam == 0 && playerMotion[2] == 0 && inPlay == 1 && phaseLatch == 0 && pauseTimer == 0 && menuState == 0 && transition == 0) {
                if (shotMarker == 0 && SoundPlayer.pressedKeys == 2 || lastCommand == 2) {
                    SoundPlayer.pressedKeys = 0;
                    lastCommand = 0;
                    passBall(1);
                }

                if (shotMarker == 0 && SoundPlayer.pressedKeys == 1 || lastCommand == 1) {
                    SoundPlayer.pressedKeys = 0;
                    lastCommand = 0;
                    passBall(-1);
                }

                if (!isCommandActive(1, 2)) {
                    if (SoundPlayer.pressedKeys == 4) {
                        SoundPlayer.pressedKeys = 0;
                        kickLong();
                    }

                    if (SoundPlayer.pressedKeys == 8) {
                        SoundPlayer.pressedKeys = 0;
                        kickHigh();
                    }
                }

                if (SoundPlayer.pressedKeys == 16 && menuState == 0) {
                    SoundPlayer.pressedKeys = 0;
                    attemptShot(playerData[9]);
                    if (UiHelper.workVars[17] == 2 && UiHelper.workVars[18] == 1) {
                        boostMeter = 3968;
                    }
                }
            } else if (activeTeam != 0 && playerMotion[2] == 0 && phaseLatch == 0) {
                if (SoundPlayer.pressedKeys == 2) {
                    pickNearestDefender();
                    SoundPlayer.pressedKeys = 0;
                }

                if (SoundPlayer.pressedKeys == 1) {
                    pickNearestDefender();
                    SoundPlayer.pressedKeys = 0;
                }

                if (SoundPlayer.pressedKeys == 4) {
                    SoundPlayer.pressedKeys = 0;
                    moveFocusSlot();
                }

                if (SoundPlayer.pressedKeys == 16 && menuState == 0) {
                    SoundPlayer.pressedKeys = 0;
                    attemptBoostShot(focusSlot);
                }
            }

            // During a contest each key 16 adds 120 minus 5 per team-1 joiner to the balance, and
            // the balance drifts toward team 1 by (12 + difficulty + elapsedTime / 512) per 64 ms;
            // at difficulty 0 after 1 s with 32 ms frames that is (13 * 32) >> 6 = 6 per frame.
            if (playerMotion[2] == 1) {
                if (SoundPlayer.pressedKeys == 16) {
                    playerMotion[3] += 90 - 5 * playerMotion[5];
                    SoundPlayer.pressedKeys = 0;
                    playerMotion[3] += 30;
                }

                playerMotion[3] -= (12 + difficulty + (elapsedTime >> 9)) * frameDelta >> 6;
            } else if (phaseLatch == 1 && SoundPlayer.pressedKeys == 16) {
                kickAimed();
                SoundPlayer.pressedKeys = 0;
            } else if (menuState == 1) {
                // Key 16 locks the aim only after the swing has sat at an end on two frames; key
                // 64 locks it at once.
                if ((swingAngle == 255 || swingAngle == -255) && transition != 1) {
                    pressCount++;
                }

                if (sideChosen == 0) {
                    if (SoundPlayer.pressedKeys == 64 || SoundPlayer.pressedKeys == 16 && pressCount > 1) {
                        if (UiHelper.workVars[17] != 2) {
                            roundOver = 0;
                            roundCount = 0;
                            stageIndex = 0;
                            timerDelay = -1;
                        }

                        transition = 0;
                        commandIndex = 0;
                        holdTimer = 0;
                        menuState = 2;
                        elapsedSegment = 0;
                        kickDelta[0] = swingAngle << 8;
                        SoundPlayer.pressedKeys = 0;
                        lastCommand = 0;
                    }
                } else {
                    // The computer locks its aim when the swing passes within 4 of a random 0-63
                    // target after more than three frames at the ends.
                    int target = nextRandom() & 0x3f;
                    if (pressCount > 3 && swingAngle - target < 4 && swingAngle - target > -4) {
                        menuState = 2;
                        elapsedSegment = 0;
                        kickDelta[0] = swingAngle << 8;
                        pressCount = 0;
                    }
                }
            } else if (menuState == 2) {
                if (playerMotion[3] == 255) {
                    pressCount++;
                }

                // Power meter sweeping 0-255 and back; a confirm (or, for the computer, a fresh
                // random target 192-255 after more than two frames at 255) starts the flight with
                // kickDelta[1] = 2560 + 4 * meter, e.g. 200 gives 3360.
                int target = 255 - (nextRandom() & 0x3f);
                if (SoundPlayer.pressedKeys != 64 && SoundPlayer.pressedKeys != 16 && lastCommand != 16 || sideChosen != 0) {
                    if (pressCount > 2 && target - playerMotion[3] < 4 && target - playerMotion[3] > -4 && sideChosen == 1) {
                        menuState = 3;
                        kickDelta[1] = 2560 + (playerMotion[3] << 2);
                    } else {
                        // At difficulty 0 with 32 ms frames the meter moves 48 * 32 >> 6 = 24 per
                        // frame.
                        playerMotion[3] += (48 + 3 * difficulty) * frameDelta * playerMotion[6] >> 6;
                        SoundPlayer.pressedKeys = 0;
                        if (playerMotion[3] > 255) {
                            playerMotion[3] = 255;
                            playerMotion[6] = -1;
                        }

                        if (playerMotion[3] < 0) {
                            playerMotion[3] = 0;
                            playerMotion[6] = 1;
                        }

                        if (playerMotion[6] == 0) {
                            playerMotion[6] = 1;
                        }
                    }
                } else {
                    menuState = 3;
                    kickDelta[1] = 2560 + (playerMotion[3] << 2);
                    SoundPlayer.pressedKeys = 0;
                    lastCommand = 0;
                }
            }

            // Keys not used above are dropped.
            SoundPlayer.pressedKeys = 0;
            return;
        }

        // Kickoff: outside the staged mode the carrier's team kicks; in the staged mode the slots
        // are only released.
        if (UiHelper.workVars[17] != 2) {
            SoundPlayer.pressedKeys = 0;
            kickRestart(playerData[9] / 10);
            return;
        }

        for (int slot = 0; slot < 20; ++slot) {
            setSlotState(slot, 0);
        }
    }

    /**
     * Opens a new message sequence: transition 1 holds back play input, and all four command slots
     * are emptied to -1 so nextCommand stops after the ones the caller fills.
     */
    private static void resetTransitionState() {
        transition = 1;
        commandIndex = 0;
        holdTimer = 0;

        for (int index = 0; index < 4; ++index) {
            commandType[index] = -1;
            commandArg[index] = -1;
        }
    }

    /**
     * Indexes 4 and above are ignored.
     */
    private static void setCommandSlot(int index, int type, int arg) {
        if (index < 4) {
            commandType[index] = type;
            commandArg[index] = arg;
        }
    }

    /**
     * Drops the ball from slot toward a point 0-7 units to larger x and, for a team-1 slot, 3
     * units up in y, then marks it loose so nobody carries it.
     */
    private static void releaseBall(int slot) {
        launchBall(slot, playerData[0] + ((nextRandom() & 7) << 16), playerData[1] + (slot / 10 * 3 << 16), 21845);
        activeTeam = -1;
        playerData[9] = -99;
    }

    /**
     * Computer kick into touch, done only while no time limit fires. The point is clamped to the
     * restart range; a y past 103 units for a team-0 kicker or below 25 units for a team-1 kicker
     * becomes a dropout for the other team instead, otherwise action 3 gives the other team a
     * contest restart at that point.
     */
    private static void kickToTouch(int slot, int x, int y) {
        if (checkTimeLimit(0, 0) == 0) {
            if (x < 327680) {
                x = 327680;
            } else if (x > 8060928) {
                x = 8060928;
            }

            int teamName;
            if (slot / 10 == 0) {
                if (y < 1638400) {
                    y = 1638400;
                } else if (y > 6750208) {
                    startDropout(1);
                    return;
                }

                teamName = UiHelper.workVars[5];
            } else {
                if (y < 1638400) {
                    startDropout(0);
                    return;
                }

                if (y > 6750208) {
                    y = 6750208;
                }

                teamName = UiHelper.workVars[4];
            }

            releaseBall(slot);
            SoundPlayer.queueSound(2, 1);
            resetTransitionState();
            UiHelper.storeText(0, 17, teamName);
            setCommandSlot(0, 15, 0);
            startAction(3, 1 - slot / 10, x, y);
        }
    }

    /**
     * Restart by contest at (x, y): starts the contest, gives the ball to index 0 of team, puts
     * home slots into the contest and the rest into formation relative to the contest's y, then
     * draws a new pattern.
     */
    private static void resetFormation(int team, int x, int y) {
        playerData[0] = x;
        playerData[1] = y;
        startContest(team, (1 - team) * 10);
        transition = 0;
        playerData[9] = team * 10;
        focusSlot = team * 10;
        nextSlot = (1 - team) * 10;
        activeTeam = team;

        for (int slot = 0; slot < 20; ++slot) {
            if (isHomeSlot(slot)) {
                slotData[slot * 20 + 8] = 4;
                slotData[slot * 20 + 0] = playerMotion[0] + (slotX(slot) << 15);
                slotData[slot * 20 + 1] = playerMotion[1] + (slotY(slot) << 15);
                // 4 * slot / 10 is 0 for slots 0-2 and 4 for slots 10-12, the same heading as team
                // * 4.
                slotData[slot * 20 + 10] = 4 * slot / 10;
                setSlotModeAndDelay(slot, 64, 88);
            } else {
                slotData[slot * 20 + 8] = 0;
                slotData[slot * 20 + 0] = slotX(slot) + 32 << 16;
                slotData[slot * 20 + 1] = playerMotion[1] + (slotY(slot) << 16);
            }
        }

        pickPattern();
    }

    /**
     * Starts only with two valid slots and no set piece running. Places them 2.5 units either side
     * of the ball in y, clears roles and the elapsed clock, and starts the balance 40 toward the
     * first slot's team.
     */
    private static void startContest(int first, int second) {
        if (first >= 0 && second >= 0 && phaseActive == 0) {
            elapsedTime = 0;
            phaseLatch = 0;
            SoundPlayer.queueSound(1, 1);
            SoundPlayer.vibrate(1000);
            int firstSide;
            int secondSide = -(firstSide = first / 10 == 0 ? 1 : -1);
            nextRandom();
            shuffleCounter = 0;

            for (int slot = 0; slot < 20; ++slot) {
                slotData[slot * 20 + 17] = 0;
            }

            playerMotion[2] = 1;
            playerMotion[3] = firstSide * 40;
            playerMotion[0] = playerData[0];
            playerMotion[1] = playerData[1];
            patternIndex[0] = 0;
            patternIndex[1] = 0;
            setSlotState(first, 4);
            setSlotState(second, 4);
            slotData[first * 20 + 0] = playerMotion[0];
            slotData[second * 20 + 0] = playerMotion[0];
            slotData[first * 20 + 18] = 0;
            slotData[second * 20 + 18] = 0;
            slotData[first * 20 + 1] = playerMotion[1] - (firstSide * 5 << 15);
            slotData[second * 20 + 1] = playerMotion[1] - (secondSide * 5 << 15);
            slotData[first * 20 + 4] = 0;
            slotData[second * 20 + 4] = 0;
            slotData[first * 20 + 5] = 0;
            slotData[second * 20 + 5] = 0;
            slotData[first * 20 + 10] = first / 10 * 4;
            slotData[second * 20 + 10] = second / 10 * 4;
            setSlotModeAndDelay(first, 64, 88);
            setSlotModeAndDelay(second, 64, 88);
        }
    }

    /**
     * Ends a contest: clears playerMotion; unless releaseAll, the first state-4 slot of team
     * (pendingTeam overriding) takes the ball, and every other contest slot cools down with
     * animation 136 held. The meter is capped at 3968, so a new full 4096 has to be earned again.
     */
    private static void resetTeamSlots(boolean releaseAll, int team) {
        int found = 0;
        playerMotion[2] = 0;
        playerMotion[3] = 0;
        playerMotion[4] = 0;
        playerMotion[5] = 0;
        if (pendingTeam != -1) {
            team = pendingTeam;
            pendingTeam = -1;
        }

        for (int slot = 0; slot < 20; ++slot) {
            if (slotData[slot * 20 + 8] == 4) {
                if (!releaseAll && found == 0 && slot / 10 == team) {
                    found = 1;
                    playerData[9] = slot;
                    setSlotModeAndDelay(slot, 0, -1);
                    setSlotState(slot, 0);
                } else {
                    setSlotCooldown(slot);
                    setSlotModeAndDelay(slot, 136, -2);
                }
            }
        }

        if (boostMeter > 3968) {
            boostMeter = 3968;
        }

        if (playerData[0] < 1048576 || playerData[0] > 0) {
            pickPattern();
        }
    }

    /**
     * Sets up the set piece on line lineY with every slot locked in state 8. Index 3 of kickTeam
     * holds the ball on the line at the side edge; index 3 of the other team stands 10 units from
     * centre toward side and 10 units toward its own end; home slots stand 1 unit back at x 58, 57
     * and 55 units for side 1 (6, 7 and 9 for -1); the rest take formation 10 units back.
     */
    private static void placeFormation(int kickTeam, int lineY, int side) {
        SoundPlayer.queueSound(2, 1);
        phaseLatch = 0;
        pendingSide = -1;
        phaseActive = 1;
        playerData[6] = 65536;

        for (int slot = 0; slot < 20; ++slot) {
            setSlotState(slot, 8);
            setSlotMode(slot, 1);
            int team = slot < 10 ? 0 : 1;
            int facing = slot < 10 ? 1 : -1;
            if (slot - team * 10 == 3) {
                if (team == kickTeam) {
                    slotData[slot * 20 + 1] = lineY;
                    slotData[slot * 20 + 0] = 32 + side * 64 / 2 - side * -2 << 16;
                    playerData[9] = slot;
                    playerData[0] = slotData[slot * 20 + 0];
                    playerData[1] = slotData[slot * 20 + 1];
                } else {
                    slotData[slot * 20 + 0] = 32 + side * 10 << 16;
                    slotData[slot * 20 + 1] = lineY - facing * 655360;
                }
            } else if (slot < 3 + team * 10) {
                slotData[slot * 20 + 0] = 32 + side * 64 / 2 - side * (6 + (slot - team * 10) * 3 / 2) << 16;
                slotData[slot * 20 + 1] = lineY - facing * 65536;
                slotData[slot * 20 + 10] = 2 * (side - 1) + 4;
            } else {
                slotData[slot * 20 + 0] = slotX(slot) + 32 << 16;
                slotData[slot * 20 + 1] = (slotY(slot) - 10 * facing << 16) + lineY;
            }
        }
    }

    /**
     * Ends the set piece; fields 8 and 18 are written directly because setSlotState will not move
     * a slot out of state 8. The carrier's team becomes active, throw animations stop, and the
     * carrier passes toward the middle in x before a new pattern is drawn.
     */
    private static void clearSlotFlags() {
        phaseActive = 0;
        if (playerData[9] >= 0) {
            activeTeam = playerData[9] / 10;
        }

        for (int slot = 0; slot < 20; ++slot) {
            slotData[slot * 20 + 18] = 0;
            slotData[slot * 20 + 8] = 0;
            if (slotData[slot * 20 + 14] == 288) {
                setSlotModeAndDelay(slot, 0, -1);
            }
        }

        if (playerData[0] < 2097152) {
            passBall(1);
        } else {
            passBall(-1);
        }

        pickPattern();
    }

    /**
     * Outside the staged mode draws shuffleCounter from 1 to 7; nextRandom can be negative, hence
     * the sign flip before adding 1.
     */
    private static void pickPattern() {
        if (UiHelper.workVars[17] != 2) {
            shuffleCounter = nextRandom() % 7;
            if (shuffleCounter < 0) {
                shuffleCounter *= -1;
            }

            shuffleCounter++;
        }
    }

    /**
     * Swaps all 20 fields of two slots of one team (slots of different teams are left alone) and
     * keeps the ball on its carrier when the carrier is one of them.
     */
    private static void swapSlots(int first, int second) {
        if (first / 10 == second / 10) {
            for (int field = 0; field < 20; ++field) {
                int value = slotData[first * 20 + field];
                slotData[first * 20 + field] = slotData[second * 20 + field];
                slotData[second * 20 + field] = value;
            }

            if (playerData[9] == first) {
                playerData[9] = second;
                playerData[0] = slotData[second * 20 + 0];
                playerData[1] = slotData[second * 20 + 1];
                return;
            }

            if (playerData[9] == second) {
                playerData[9] = first;
                playerData[0] = slotData[first * 20 + 0];
                playerData[1] = slotData[first * 20 + 1];
            }
        }
    }

    /**
     * For each team the nearest eligible slot to the ball (not a home slot, not cooling, diving or
     * passing) goes at the ball and gets state 2; the final loop sends every other slot of the
     * team to its formation spot at the ball's y. With no eligible slot nearest stays -1, which
     * setSlotState ignores.
     */
    private static void assignChasers() {
        int ballX = playerData[0];
        int ballY = playerData[1];

        for (int team = 0; team < 2; ++team) {
            int nearest = -1;
            int nearestDistance = -1;

            for (int slot = team * 10; slot < team * 10 + 3; ++slot) {
                if (slotData[slot * 20 + 8] != 6) {
                    moveSlotTowards(slot, playerData[0], playerData[1]);
                }
            }

            for (int slot = team * 10 + 3; slot < (team + 1) * 10; ++slot) {
                if (slotData[slot * 20 + 8] != 6 && slotData[slot * 20 + 8] != 3 && slotData[slot * 20 + 14] != 224
                        && slotData[slot * 20 + 14] != 240) {
                    setSlotState(slot, 0);
                    int distance;
                    if ((distance = distanceSquared(ballX, ballY, slotData[slot * 20 + 0], slotData[slot * 20 + 1])) < nearestDistance || nearestDistance == -1) {
                        nearestDistance = distance;
                        nearest = slot;
                    }
                }
            }

            for (int slot = team * 10; slot < (team + 1) * 10; ++slot) {
                if (slot == nearest) {
                    moveSlotTowards(slot, playerData[0], playerData[1]);
                } else {
                    moveSlotTowards(slot, 32 + slotX(slot) << 16, ballY + (slotY(slot) << 16));
                }
            }

            setSlotState(nearest, 2);
        }
    }

    /**
     * Acts only while team 1 carries the ball.
     */
    private static void moveFocusSlot() {
        if (playerData[9] >= 10 && focusSlot >= 0) {
            startSlotMove(focusSlot);
        }
    }

    /**
     * Dive with held animation 168 in state 3, which moveSlotTowards will not retarget, at the
     * ball's position plus five steps of the carrier's desired velocity.
     */
    private static void startSlotMove(int slot) {
        setSlotModeAndDelay(slot, 168, -2);
        slotData[slot * 20 + 13] = 40;
        setMoveTarget(slot, playerData[0] + 5 * slotData[playerData[9] * 20 + 4], playerData[1] + 5 * slotData[playerData[9] * 20 + 5], 41506);
        setSlotState(slot, 3);
    }

    /**
     * A team-0 carrier stops and enters aiming (phaseLatch 1) instead of kicking; a team-1 carrier
     * kicks toward the nearer side edge (x 1 or 63 units) 30 units forward in y with lift 51200.
     * Stage (0,2) starts the finish timer.
     */
    private static void kickLong() {
        if (playerData[9] < 0) {
            return;
        }

        if (isCommandActive(0, 2)) {
            timerDelay = 1;
        }

        int speed = 104857;
        int side = playerData[9] / 10 == 0 ? 1 : -1;
        if (playerData[9] >= 0 && playerData[9] < 10) {
            setSlotState(playerData[9], 1);
            slotData[playerData[9] * 20 + 4] = 0;
            slotData[playerData[9] * 20 + 5] = 0;
            phaseLatch = 1;
            return;
        }

        if (playerData[0] < 2097152) {
            kickBall(playerData[9], 65536, slotData[playerData[9] * 20 + 1] + side * 1966080, 51200, speed);
            assignChasers();
            return;
        }

        kickBall(playerData[9], 4128768, slotData[playerData[9] * 20 + 1] + side * 1966080, 51200, speed);
        assignChasers();
    }

    /**
     * Short high kick 10 units forward at speed 174762 with the height set to a quarter unit; the
     * ball is advanced one velocity step at once.
     */
    private static void kickHigh() {
        int side = playerData[9] / 10 == 0 ? 1 : -1;
        if (playerData[9] >= 0) {
            playerData[6] = 16384;
            kickBall(playerData[9], slotData[playerData[9] * 20 + 0], slotData[playerData[9] * 20 + 1] + side * 655360, 6144, 174762);
            playerData[0] += playerData[4];
            playerData[1] += playerData[5];
            assignChasers();
        }

        if (isCommandActive(0, 3)) {
            resultFlags[1] = 1;
        }
    }

    /**
     * Kickoff kick toward y 84 units for team 0 or 44 for team 1, x 32 units plus a random 0-63
     * units, with lift 61440.
     */
    private static void kickRestart(int team) {
        int depth = team == 0 ? 20 : -20;
        int offset = nextRandom() & 0x3f;
        inPlay = 1;
        setSlotModeAndDelay(playerData[9], 0, -1);
        kickBall(playerData[9], 32 + offset << 16, 64 + depth << 16, 61440, 39321);
        assignChasers();
    }

    /**
     * swingAngle scales to ±50 units of x: 255 aims 50 units to larger x and -128 about 25.1 units
     * to smaller x; the target is 20 units up in y.
     */
    private static void kickAimed() {
        int targetY = slotData[playerData[9] * 20 + 1] + 1310720;
        int targetX = slotData[playerData[9] * 20 + 0] + swingAngle * 3276800 / 255;
        kickBall(playerData[9], targetX, targetY, 61440, 104857);
    }

    /**
     * Shared kick: records kickStartY and whether the kick came from the kicker's own end (team 0
     * below 42 units, team 1 above 86), aims with a 0-3 unit random offset on each axis, replaces
     * launchBall's vertical values with lift and -4096, and marks the ball loose.
     */
    private static void kickBall(int slot, int x, int y, int lift, int speed) {
        inPlay = 1;
        phaseLatch = 0;
        if (playerData[1] < 2752512 && slot / 10 == 0 || playerData[1] > 5636096 && slot / 10 == 1) {
            keepTouchPoint = true;
        } else {
            keepTouchPoint = false;
        }

        kickStartY = playerData[1];
        launchBall(slot, x + ((nextRandom() & 3) << 16), y + ((nextRandom() & 3) << 16), speed);
        playerData[8] = -4096;
        playerData[7] = lift;
        selectedTeam = slot / 10;
        activeTeam = -1;
        playerData[9] = -99;
    }

    /**
     * Throws the ball in from the edge for side (x 63 units for 1, 1 unit otherwise) toward x 44
     * or 20 units at y, starts the throw animation 288 on the set-piece slots, and lifts it 2
     * units with vertical speed 20480 and acceleration -2048.
     */
    private static void startLineout(int slot, int y, int side) {
        int column;
        if (side == 1) {
            column = 44;
            playerData[0] = 4128768;
        } else {
            playerData[0] = 65536;
            column = 20;
        }

        playerData[9] = -99;
        launchBall(slot, column << 16, y, 61166);
        setSlotModeAndDelay(slot, 0, -1);
        setSlotModeAndDelay(1 + leftBaseSlot, 288, -2);
        setSlotModeAndDelay(2 + leftBaseSlot, 288, -2);
        setSlotModeAndDelay(3 + leftBaseSlot, 288, -2);
        setSlotModeAndDelay(1 + rightBaseSlot, 288, -2);
        setSlotModeAndDelay(2 + rightBaseSlot, 288, -2);
        setSlotModeAndDelay(3 + rightBaseSlot, 288, -2);
        playerData[8] = -2048;
        playerData[6] = 131072;
        playerData[7] = 20480;
        activeTeam = -1;
    }

    /**
     * State 8 cannot be changed here. Moving a busy slot to state 0 also restarts its idle
     * animation unless counter 12 is non-zero; negative slots are ignored.
     */
    private static void setSlotState(int slot, int state) {
        if (slot >= 0 && slotData[slot * 20 + 8] != 8) {
            if (state == 0 && slotData[slot * 20 + 8] != 0 && slotData[slot * 20 + 12] == 0) {
                setSlotModeAndDelay(slot, 0, -1);
            }

            slotData[slot * 20 + 8] = state;
        }
    }

    /**
     * Stops the slot and sends it 2 units back against its heading: heading 0 is (0, 1), so the
     * target is 2 units lower in y; headings go round in eighths through 2 = (1, 0), 4 = (0, -1)
     * and 6 = (-1, 0).
     */
    private static void stepBack(int slot) {
        int heading = slotData[slot * 20 + 10];
        int dx = 0;
        int dy = 0;
        switch (heading) {
            case 0:
                dx = 0;
                dy = 1;
                break;
            case 1:
                dx = 1;
                dy = 1;
                break;
            case 2:
                dx = 1;
                dy = 0;
                break;
            case 3:
                dx = 1;
                dy = -1;
                break;
            case 4:
                dx = 0;
                dy = -1;
                break;
            case 5:
                dx = -1;
                dy = -1;
                break;
            case 6:
                dx = -1;
                dy = 0;
                break;
            case 7:
                dx = -1;
                dy = 1;
                break;
            default:
                break;
        }

        slotData[slot * 20 + 4] = 0;
        slotData[slot * 20 + 5] = 0;
        slotData[slot * 20 + 6] = 0;
        slotData[slot * 20 + 7] = 0;
        setMoveTarget(slot, slotData[slot * 20 + 0] - (2 * dx << 16), slotData[slot * 20 + 1] - (2 * dy << 16), 41506);
    }

    /**
     * Clamps x to 1-63 units, leaves diving slots (state 3) alone and picks a speed by role: home
     * slots 19660 for index 0 and 24029 otherwise, role-2 runners 34952, the carrier 26214, the
     * attacking team 30583 on its own side of the ball and 17476 ahead of it, defenders the
     * reverse, and 30583 for everyone while the ball is loose.
     */
    private static void moveSlotTowards(int slot, int x, int y) {
        int team = slot / 10;
        if (x > 4128768) {
            x = 4128768;
        }

        if (x < 65536) {
            x = 65536;
        }

        if (slotData[slot * 20 + 8] == 3) {
            return;
        }

        int speed;
        if (isHomeSlot(slot)) {
            if (isBackSlot(slot)) {
                speed = 24029;
            } else {
                speed = 19660;
            }
        } else if (slotData[slot * 20 + 17] == 2) {
            speed = 34952;
        } else if (playerData[9] == slot) {
            speed = 26214;
        } else if (activeTeam == team) {
            if (team == 0 && slotData[slot * 20 + 1] < playerData[1] || team == 1 && slotData[slot * 20 + 1] > playerData[1]) {
                speed = 30583;
            } else {
                speed = 17476;
            }
        } else if (activeTeam != -1) {
            if (team == 0 && slotData[slot * 20 + 1] < playerData[1] || team == 1 && slotData[slot * 20 + 1] > playerData[1]) {
                speed = 17476;
            } else {
                speed = 30583;
            }
        } else {
            speed = 30583;
        }

        setMoveTarget(slot, x, y, speed);
    }

    /**
     * Stores the target and the desired velocity toward it; state-8 slots keep theirs. In the
     * staged mode team 1 uses 17476, target y is clamped to 19-109 units while the ball is between
     * 20 and 108 units, and team 1 adds (difficulty << 14) / 50, e.g. 1310 at difficulty 4.
     * sinTable is cut to 8 bits so speed times it fits an int.
     */
    private static void setMoveTarget(int slot, int x, int y, int speed) {
        if (slotData[slot * 20 + 8] == 8) {
            return;
        }

        if (UiHelper.workVars[17] == 2 && slot / 10 == 1) {
            speed = 17476;
        }

        if (playerData[1] > 1310720 && playerData[1] < 7077888) {
            if (y < 1245184) {
                y = 1245184;
            } else if (y > 7143424) {
                y = 7143424;
            }
        }

        if (slot / 10 == 1) {
            speed += (difficulty << 14) / 50;
        }

        int angle = angleOf(x - slotData[slot * 20 + 0], y - slotData[slot * 20 + 1]);
        slotData[slot * 20 + 2] = x;
        slotData[slot * 20 + 3] = y;
        slotData[slot * 20 + 4] = speed * (sinTable[64 + angle & 0xff] >> 8) >> 8;
        slotData[slot * 20 + 5] = speed * (sinTable[angle & 0xff] >> 8) >> 8;
        if (slotData[slot * 20 + 14] != 224 && slotData[slot * 20 + 14] != 240) {
            GameRenderer.updateSpriteDir(slot);
        }
    }

    /**
     * Non-carriers take their formation spot relative to the carrier's y.
     */
    private static void followCarrier(int slot, int carrier) {
        if (slot != carrier) {
            moveSlotTowards(slot, 32 + slotX(slot) << 16, slotData[carrier * 20 + 1] + (slotY(slot) << 16));
        }
    }

    /**
     * The last index of each team; slotX and slotY treat it specially when the other team has the
     * ball.
     */
    private static boolean isWingSlot(int slot) {
        return slot == 9 || slot == 19;
    }

    /**
     * Formation x offset in whole units, clamped to ±31 around centre 32. Backs use the current
     * pattern row, mirrored by play side. The non-attacking team averages five parts formation
     * with one part ball x. A wing on the defending side tracks the ball's x.
     */
    private static int slotX(int slot) {
        int team = slot / 10;
        int playSide = lastPlaySide;
        int x;
        if (isWingSlot(slot) && activeTeam != -1 && activeTeam != team) {
            x = playerData[0] >> 16;
        } else if (slot - team * 10 >= 3) {
            if (playerData[9] / 10 == team) {
                x = playSide * stepTable[2 + patternIndex[team] * 18 + 2 * ((slot - 3) % 7)];
            } else {
                x = ((playSide * stepTable[2 + patternIndex[team] * 18 + 2 * ((slot - 3) % 7)]) * 5 + (playerData[0] >> 16)) / 6;
            }
        } else {
            x = playSide * offsetTable[slot % 10 * 2];
        }

        if (x > 31) {
            return 31;
        }

        if (x < -31) {
            return -31;
        }

        return x;
    }

    /**
     * Returns a y offset in whole units that callers add to the ball's or carrier's y. Team 0 uses
     * the pattern and home offsets as given and team 1 negated; non-carriers trail by 3 units,
     * during a contest by half their x gap to the ball plus 8 units, and slots with a pattern role
     * do not trail. A defending wing returns (ball y + 20) / 2 for team 0 or (ball y + 108) / 2
     * for team 1.
     */
    private static int slotY(int slot) {
        int team;
        int side = (team = slot / 10) == 0 ? 1 : -1;
        int lag = slot != playerData[9] ? side * 3 : 0;
        int y;
        if (isWingSlot(slot) && activeTeam != -1 && activeTeam != team) {
            if (team == 0) {
                y = ((playerData[1] >> 16) + 20) / 2;
            } else {
                y = ((playerData[1] >> 16) + 128 - 20) / 2;
            }
        } else if (slot - team * 10 >= 3) {
            int gap;
            if ((gap = slotData[slot * 20 + 0] - playerData[0]) < 0) {
                gap = -gap;
            }

            if (playerMotion[2] == 1) {
                lag = side * ((gap >> 16) / 2 + 8);
            }

            if (slotData[slot * 20 + 17] > 0) {
                lag = 0;
            }

            y = side * stepTable[2 + patternIndex[team] * 18 + 2 * ((slot - 3) % 7) + 1] - lag;
        } else {
            y = side * offsetTable[slot % 10 * 2 + 1];
        }

        return y;
    }

    /**
     * Picks a slot's target from the play situation: in a contest home slots cluster at half-unit
     * offsets and others form up with x held to 20-44 units; the carrier runs 20 units forward, to
     * the far end at the pattern x when it is the role-2 runner; the attacking team's home slots
     * support at the ball; the designated chaser goes at the ball; the rest follow the carrier.
     * Boosting non-carriers go straight at the ball, and with the ball loose only home slots get a
     * target.
     */
    private static void chaseBall(int slot) {
        int carrier = playerData[9];
        int team;
        int side = (team = slot / 10) == 0 ? 1 : -1;
        if (activeTeam != -1) {
            if (carrier >= 0) {
                if (slotData[slot * 20 + 8] != 9 && slotData[slot * 20 + 8] != 10 || playerData[9] == slot) {
                    if (playerMotion[2] == 1 && isHomeSlot(slot)) {
                        moveSlotTowards(slot, playerData[0] + (slotX(slot) << 15), playerData[1] + (slotY(slot) << 15));
                        return;
                    }

                    if (playerMotion[2] == 1) {
                        int x;
                        if ((x = playerData[0]) < 1310720) {
                            x = 1310720;
                        }

                        if (x > 2883584) {
                            x = 2883584;
                        }

                        moveSlotTowards(slot, x + (slotX(slot) << 16), playerData[1] + (slotY(slot) << 16));
                        return;
                    }

                    if (carrier == slot) {
                        if (slotData[slot * 20 + 17] == 2) {
                            int x;
                            if (lastPlaySide == 1) {
                                x = stepTable[patternIndex[0] * 18 + 16] << 16;
                            } else {
                                x = 64 - stepTable[patternIndex[0] * 18 + 16] << 16;
                            }

                            moveSlotTowards(slot, x, 64 + side * 128 / 2 << 16);
                            return;
                        }

                        if (patternIndex[0] == 0) {
                            moveSlotTowards(slot, playerData[0], playerData[1] + (side * 20 << 16));
                            return;
                        }

                        moveSlotTowards(slot, 32 + slotX(slot) << 16, playerData[1] + (side * 20 << 16));
                        return;
                    }

                    if (isHomeSlot(slot) && team == activeTeam) {
                        moveSlotTowards(slot, playerData[0] + (slotX(slot) << 16), playerData[1] + (slotY(slot) << 16));
                        return;
                    }

                    if (activeTeam == 1 && focusSlot == slot || activeTeam == 0 && nextSlot == slot) {
                        moveSlotTowards(slot, playerData[0], playerData[1]);
                        return;
                    }

                    followCarrier(slot, carrier);
                    return;
                }

                moveSlotTowards(slot, playerData[0], playerData[1]);
            }
        } else if (isHomeSlot(slot)) {
            moveSlotTowards(slot, playerData[0] + (slotX(slot) << 16), playerData[1] + (slotY(slot) << 16));
        }
    }

    /**
     * Aims the ball at (x, y) with ground speed split through angleOf and sinTable as in
     * setMoveTarget, resets vertical speed to 4096 and acceleration to -384, and for a real slot
     * writes the -(slot + 1) mark that keeps that slot from catching it straight back.
     */
    private static void launchBall(int slot, int x, int y, int speed) {
        int angle = angleOf(x - playerData[0], y - playerData[1]);
        playerData[2] = x;
        playerData[3] = y;
        playerData[4] = speed * (sinTable[64 + angle & 0xff] >> 8) >> 8;
        playerData[5] = speed * (sinTable[angle & 0xff] >> 8) >> 8;
        playerData[8] = -384;
        playerData[7] = 4096;
        if (slot >= 0) {
            playerData[9] = -(slot + 1);
        }
    }

    /**
     * While someone carries the ball, picks the team-0 slot, not cooling or in a contest, with the
     * lowest squared distance plus raw y; a slot 64 units up scores 4194304 more, the same as
     * being 8 units farther away, so lower slots are favoured.
     */
    private static void pickNearestDefender() {
        if (playerData[9] >= 0) {
            int nearest = -1;
            int bestScore = -1;

            for (int slot = 0; slot < 10; ++slot) {
                if (slotData[slot * 20 + 8] != 6 && slotData[slot * 20 + 8] != 4) {
                    int score = distanceSquared(playerData[0], playerData[1], slotData[slot * 20 + 0], slotData[slot * 20 + 1]) + slotData[slot * 20 + 1];
                    if (nearest == -1 || score < bestScore) {
                        nearest = slot;
                        bestScore = score;
                    }
                }
            }

            focusSlot = nearest;
        }
    }

    /**
     * Picks the team-1 slot with the lowest squared distance minus raw y, favouring slots higher
     * in y, regardless of state.
     */
    private static void pickNearestAttacker() {
        int nearest = -1;
        int bestScore = -1;

        for (int slot = 10; slot < 20; ++slot) {
            int score = distanceSquared(playerData[0], playerData[1], slotData[slot * 20 + 0], slotData[slot * 20 + 1]) - slotData[slot * 20 + 1];
            if (nearest == -1 || score < bestScore) {
                nearest = slot;
                bestScore = score;
            }
        }

        nextSlot = nearest;
    }

    /**
     * Team-1 slots only: the carrier uses attemptShot, any other slot attemptBoostShot.
     */
    private static void tryOpponentShot(int slot) {
        if (slot >= 10) {
            if (playerData[9] == slot) {
                attemptShot(slot);
                return;
            }

            attemptBoostShot(slot);
        }
    }

    /**
     * Computer choice for a team-1 carrier, skipped in stage (1,3): past y 86 units it kicks long
     * when team 1's score leads or the period still has time; otherwise a roll of 1 below y 64
     * units kicks high, rolls 6-7 pass against the play side and the rest pass with it.
     */
    private static void considerSwitch() {
        if (playerData[9] >= 10 && !isCommandActive(1, 3)) {
            int timeLimit = 60000;
            switch (UiHelper.workVars[16]) {
                case 0:
                    timeLimit = 60000;
                    break;
                case 1:
                    timeLimit = 150000;
                    break;
                case 2:
                    timeLimit = 300000;
                    break;
                default:
                    break;
            }

            if (playerData[1] > 5636096 && (UiHelper.workVars[14] > UiHelper.workVars[13] || actionTimer < (retryCount + 1) * timeLimit)) {
                kickLong();
                return;
            }

            int roll = nextRandom() & 7;
            if (playerData[1] < 4194304 && roll == 1) {
                kickHigh();
                return;
            }

            if (roll > 5) {
                passBall(-lastPlaySide);
                return;
            }

            passBall(lastPlaySide);
        }
    }

    /**
     * Leads the receiver: flight time in 64 ms steps is (distance + 4 units) / 61166, and the
     * target adds that many steps of the receiver's current velocity; 10 units apart gives 917504
     * / 61166 = 15 steps. The passer then runs toward x 32 units at the end it attacks with
     * heading 0 or 4, and cooldown is set to 5.
     */
    private static void passTo(int receiver) {
        if (UiHelper.workVars[17] == 2) {
            inPlay = 1;
        }

        int carrier = playerData[9];
        halveVelocity(receiver);
        selectedTeam = carrier / 10;
        int flightTime = (distance(playerData[0], playerData[1], slotData[receiver * 20 + 0], slotData[receiver * 20 + 1]) + 262144) / 61166;
        int targetX = slotData[receiver * 20 + 0] + slotData[receiver * 20 + 6] * flightTime;
        int targetY = slotData[receiver * 20 + 1] + slotData[receiver * 20 + 7] * flightTime;
        launchBall(carrier, targetX, targetY, 61166);
        int goalY;
        if (carrier / 10 == 0) {
            goalY = 8388608;
            slotData[carrier * 20 + 10] = 0;
        } else {
            goalY = 0;
            slotData[carrier * 20 + 10] = 4;
        }

        moveSlotTowards(carrier, 2097152, goalY);
        moveSlotTowards(receiver, targetX, targetY);
        cooldown = 5;
    }

    /**
     * Indexes 0-2 of each team.
     */
    private static boolean isHomeSlot(int slot) {
        return slot - slot / 10 * 10 < 3;
    }

    /**
     * Every index of a team but 0.
     */
    private static boolean isBackSlot(int slot) {
        return slot - slot / 10 * 10 > 0;
    }

    /**
     * passTo halves the receiver first, so its lead point uses half the receiver's current speed.
     */
    private static void halveVelocity(int slot) {
        slotData[slot * 20 + 6] /= 2;
        slotData[slot * 20 + 7] /= 2;
        slotData[slot * 20 + 4] /= 2;
        slotData[slot * 20 + 5] /= 2;
    }

    /**
     * Freezes all slots: state 1, target at their own position, and the desired velocity that
     * moveSlotTowards just computed zeroed.
     */
    private static void resetSlotTargets() {
        for (int slot = 0; slot < 20; ++slot) {
            setSlotState(slot, 1);
            moveSlotTowards(slot, slotData[slot * 20 + 0], slotData[slot * 20 + 1]);
            slotData[slot * 20 + 4] = 0;
            slotData[slot * 20 + 5] = 0;
        }
    }

    /**
     * Stage (0,0) records the pass direction: -1 sets resultFlags[0] and 1 sets resultFlags[2].
     */
    private static void passBall(int passDirection) {
        passInDirection(passDirection, playerData[9] / 10);
        if (isCommandActive(0, 0)) {
            resultFlags[passDirection + 1] = 1;
        }
    }

    /**
     * Chooses a receiver among team indexes 3-9 that is not the carrier, not cooling, diving or in
     * a contest, on its own side of the ball in y and on the pass side in x. Its score is squared
     * distance with x pre-shifted by 6 bits, minus 655360 per role step; the first candidate is
     * taken, and later ones must score below both 6553600 and the best. The carrier plays
     * animation 224 for a pass to smaller x with heading 0-2 or 7 or to larger x with heading 3-6,
     * otherwise 240.
     */
    private static void passInDirection(int passDirection, int team) {
        if (playerData[9] >= 0) {
            int best = -1;
            int bestDistance = -1;

            for (int slot = team * 10 + 3; slot < (team + 1) * 10; ++slot) {
                int distance;
                if (slot != playerData[9] && slotData[slot * 20 + 8] != 6 && slotData[slot * 20 + 8] != 3 && slotData[slot * 20 + 8] != 4
                        && (team == 0 && slotData[slot * 20 + 1] < playerData[1] || team == 1 && slotData[slot * 20 + 1] > playerData[1])
                        && (passDirection == -1 && slotData[slot * 20 + 0] < playerData[0] || passDirection == 1 && slotData[slot * 20 + 0] > playerData[0])
                        && ((distance = distanceSquared(slotData[slot * 20 + 0] >> 6, slotData[slot * 20 + 1], playerData[0] >> 6, playerData[1])
                        - slotData[slot * 20 + 17] * 655360) < 6553600 && distance < bestDistance || bestDistance == -1)) {
                    best = slot;
                    bestDistance = distance;
                }
            }

            if (best != -1) {
                int carrier = playerData[9];
                passTo(best);
                if (passDirection == -1) {
                    if (slotData[carrier * 20 + 10] <= 2 || slotData[carrier * 20 + 10] >= 7) {
                        setSlotModeAndDelay(carrier, 224, 0);
                        return;
                    }
                } else {
                    if (passDirection != 1) {
                        return;
                    }

                    if (slotData[carrier * 20 + 10] > 2 && slotData[carrier * 20 + 10] < 7) {
                        setSlotModeAndDelay(carrier, 224, 0);
                        return;
                    }
                }

                setSlotModeAndDelay(carrier, 240, 0);
            }
        }
    }

    /**
     * Same filter as passInDirection without the scoring, stopping at the first match.
     */
    private static boolean hasPassTarget(int passDirection, int team) {
        if (playerData[9] >= 0) {
            for (int slot = team * 10 + 3; slot < (team + 1) * 10; ++slot) {
                if (slot != playerData[9] && slotData[slot * 20 + 8] != 6 && slotData[slot * 20 + 8] != 3 && slotData[slot * 20 + 8] != 4
                        && (team == 0 && slotData[slot * 20 + 1] < playerData[1] || team == 1 && slotData[slot * 20 + 1] > playerData[1])
                        && (passDirection == -1 && slotData[slot * 20 + 0] < playerData[0] || passDirection == 1 && slotData[slot * 20 + 0] > playerData[0])) {
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Changing mode restarts its timer and sets its frame count, each frame lasting 160 ms in
     * advanceSlotTimer; an unlisted mode gets 1 frame, and setting the current mode again keeps
     * its timer running.
     */
    private static void setSlotMode(int slot, int mode) {
        if (slotData[slot * 20 + 14] != mode) {
            int frames = 1;
            slotData[slot * 20 + 9] = 0;
            slotData[slot * 20 + 14] = mode;
            switch (mode) {
                case 0:
                    frames = 8;
                    break;
                case 1:
                    frames = 8;
                    break;
                case 64:
                    frames = 3;
                    break;
                case 88:
                    frames = 4;
                    break;
                case 136:
                    frames = 2;
                    break;
                case 168:
                    frames = 7;
                    break;
                case 224:
                    frames = 2;
                    break;
                case 240:
                    frames = 2;
                    break;
                case 256:
                    frames = 4;
                    break;
                case 288:
                    frames = 4;
                    break;
                case 296:
                    frames = 5;
                    break;
                case 306:
                    frames = 4;
                    break;
                case 314:
                    frames = 4;
                    break;
                case 346:
                    frames = 4;
                    break;
                case 378:
                    frames = 4;
                    break;
                case 410:
                    frames = 8;
                    break;
                case 474:
                    frames = 8;
                    break;
                default:
                    break;
            }

            slotData[slot * 20 + 16] = frames;
        }
    }

    /**
     * nextMode is what advanceSlotTimer switches to when the mode finishes: -1 loops and -2 holds
     * the last frame.
     */
    private static void setSlotModeAndDelay(int slot, int mode, int nextMode) {
        setSlotMode(slot, mode);
        slotData[slot * 20 + 15] = nextMode;
    }

    /**
     * Applies pattern row shuffleCounter when a team-0 slot gains the ball outside the staged mode
     * or in the scripted stage. The row becomes active for the passing team when byte 0 names the
     * receiver, or minus the previous carrier when negative. Each of the team's indexes 3-9 then
     * gets role 0 if its offset equals row 0's, role 2 if it is the active row's runner (it chases
     * and stunTimer gets byte 17 times 1024 ms), else role 1.
     */
    private static void assignPatternRoles(int previousCarrier, int receiver) {
        if (previousCarrier >= 0 && receiver >= 0 && previousCarrier <= 20 && receiver <= 20 && playerData[9] / 10 == 0 && (UiHelper.workVars[17] != 2 || UiHelper.workVars[18] == 3)) {
            int team = previousCarrier / 10;
            if (stepTable[shuffleCounter * 18] < 0) {
                if (stepTable[shuffleCounter * 18] == -previousCarrier) {
                    patternIndex[team] = shuffleCounter;
                }
            } else if (stepTable[shuffleCounter * 18] == receiver) {
                patternIndex[team] = shuffleCounter;
            }

            for (int step = 0; step < 7; ++step) {
                if (stepTable[0 + 2 * step + 2] == stepTable[18 * shuffleCounter + 2 * step + 2]
                        && stepTable[0 + 2 * step + 2 + 1] == stepTable[18 * shuffleCounter + 2 * step + 2 + 1]) {
                    slotData[20 * (team * 10 + 3 + step) + 17] = 0;
                } else if (step + 3 == stepTable[18 * shuffleCounter + 1] && patternIndex[team] == shuffleCounter) {
                    slotData[20 * (team * 10 + 3 + step) + 17] = 2;
                    chaseBall(team * 10 + 3 + step);
                    stunTimer = stepTable[18 * shuffleCounter + 17] * 1024;
                } else {
                    slotData[20 * (team * 10 + 3 + step) + 17] = 1;
                }
            }
        }
    }

    /**
     * Adds frameDelta to the animation time. Once all frames have played, next mode -2 holds the
     * last frame by undoing the step (and a finished dive, mode 168, cools the slot unless it
     * already is), -1 restarts at frame 0, and any other mode is switched to and then loops.
     * Example: mode 296 has 5 frames and ends after 800 ms.
     */
    private static void advanceSlotTimer(int slot) {
        slotData[slot * 20 + 9] += frameDelta;
        if (slotData[slot * 20 + 9] / 160 >= slotData[slot * 20 + 16]) {
            if (slotData[slot * 20 + 15] == -2) {
                slotData[slot * 20 + 9] -= frameDelta;
                if (slotData[slot * 20 + 14] == 168 && slotData[slot * 20 + 8] != 6) {
                    setSlotCooldown(slot);
                }
            } else {
                slotData[slot * 20 + 9] = 0;
                if (slotData[slot * 20 + 15] != -1) {
                    setSlotModeAndDelay(slot, slotData[slot * 20 + 15], -1);
                }
            }
        }
    }

    /**
     * Restarts the scripted clock at its first mark.
     */
    private static void resetBallTimers() {
        shotMarker = 0;
        stepIndex = 0;
    }

    /**
     * Each time shotMarker passes the stage's next mark, the matching timingCounts entry becomes
     * lastCommand for one frame and the clock moves on; the -1 mark stops it. Example, stage 0: at
     * 1800 ms lastCommand 2 passes toward larger x, at 4000 ms lastCommand 1 passes the other way.
     */
    private static void updateRoundClock(int stage) {
        shotMarker += frameDelta;
        lastCommand = 0;
        if (shotMarker > timingWindows[stage][stepIndex] && timingWindows[stage][stepIndex] != -1) {
            lastCommand = timingCounts[stage][stepIndex];
            stepIndex++;
        }
    }

    /**
     * Integer.MIN_VALUE comes back unchanged, because its negation overflows to itself.
     */
    public static int absoluteValue(int value) {
        if (value < 0) {
            return -value;
        }

        return value;
    }

    // Angle 0..255 of the vector (x, y) read from the octant table
    public static int angleOf(int x, int y) {
        int angle = 0;
        try {
            int octant = 0;
            // y below 0 selects segments 4-7 (base 256), x below 0 adds 128, and a steeper vector
            // adds 64 after swapping so the ratio stays below 1.
            if (y < 0) {
                octant = 256;
                y = -y;
            }

            if (x < 0) {
                octant |= 0x80;
                x = -x;
            }

            // Equal magnitudes read diagonal entry 512 + octant >> 6, which is 0, 2, 4 or 6 here;
            // the zero vector reads entry 512.
            if (y == x) {
                angle = atanTable[512 + (octant >> 6)] & 0xff;
            } else {
                if (x < y) {
                    octant |= 0x40;
                    int swap = y;
                    y = x;
                    x = swap;
                }

                if (x == 0) {
                    angle = atanTable[octant] & 0xff;
                } else {
                    // With y below x, (y << 6) / x is 0-63; example x 4, y 1 reads entry 16 of
                    // segment 0. Any exception leaves the angle at 0.
                    angle = atanTable[(y << 6) / x + octant] & 0xff;
                }
            }
        } catch (Exception e) {
        }

        return angle;
    }

    /**
     * Reads the layout the code expects: bytes 0-15 are eight signed (start, step) pairs, bytes
     * 16-23 a 64-bit increment mask shared by every segment, and bytes 24-31 the diagonal entries
     * copied to 512-519.
     */
    private static void loadAtanTable() {
        byte[] data;
        System.arraycopy(data = ResourceLoader.loadFileBytes("/atan.bin"), 24, atanTable, 512, 8);
        int offset = 0;
        int base = 0;
        while (offset < 16) {
            fillAtanSegment(data, data[offset], base, data[offset + 1]);
            offset += 2;
            base += 64;
        }

        System.gc();
    }

    // Expands a 64-entry segment from a start value, a step and a bit mask of increments
    private static void fillAtanSegment(byte[] data, int start, int base, int step) {
        // Bits are read most significant first and each entry is stored before its bit is tested,
        // so entry i is start plus step times the set bits among 0 to i - 1; a mask starting 1, 1,
        // 0 gives start, start + step, start + 2 * step, start + 2 * step.
        int value = start;
        int byteIndex = 16;
        int bit = 7;
        for (int index = 0; index < 64; ++index) {
            atanTable[index + base] = (byte) value;
            if ((data[byteIndex] & 1 << bit) != 0) {
                value += step;
            }

            if (--bit < 0) {
                bit = 7;
                byteIndex++;
            }
        }
    }

    /**
     * Back to 16.16: 3 units apart gives a squared value of 589824, a root of 768 and 768 << 8 =
     * 196608.
     */
    private static int distance(int x1, int y1, int x2, int y2) {
        return squareRoot(distanceSquared(x1, y1, x2, y2)) << 8;
    }

    /**
     * Each difference keeps 8 fractional bits before squaring, so points 1 unit apart give 65536.
     */
    private static int distanceSquared(int x1, int y1, int x2, int y2) {
        return (x1 - x2 >> 8) * (x1 - x2 >> 8) + (y1 - y2 >> 8) * (y1 - y2 >> 8);
    }

    /**
     * Builds sinTable from 64 little-endian unsigned 16-bit values: entries 0-63 read them in
     * order, entry 64 is 65536, entries 65-127 read them backwards so entry 64 + k equals entry 64
     * - k, and entries 128-255 repeat the first half negated.
     */
    private static void loadSinTable() {
        byte[] data = ResourceLoader.loadFileBytes("/sintab.bin");
        int index = 0;
        for (int half = 0; half < 2; ++half) {
            int stride = 2;
            int entry = 0;
            int offset = 0;
            while (entry < 128) {
                int value;
                if (entry == 64) {
                    value = 65536;
                    stride = -stride;
                } else {
                    value = data[offset + 0] & 0xff | (data[offset + 1] & 0xff) << 8;
                }

                if (half == 1) {
                    value = -value;
                }

                sinTable[index] = value;
                index++;
                entry++;
                offset += stride;
            }
        }

        System.gc();
    }

    // Integer square root by Newton iteration
    private static int squareRoot(int value) {
        if (value <= 0) {
            return 1;
        }

        int estimate = value;
        int previous;
        do {
            previous = estimate;
        } while ((estimate = estimate + value / previous >> 1) < previous && estimate > 0);

        return estimate;
    }

    /**
     * Linear congruential step modulo 2^32 through int overflow; it returns the top 16 bits as a
     * signed value from -32768 to 32767, which is why callers mask it or take absoluteValue.
     */
    public static int nextRandom() {
        randomSeed = 1103515245 * randomSeed + 12345;
        return randomSeed >> 16;
    }
}
