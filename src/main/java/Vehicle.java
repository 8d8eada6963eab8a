/*
 * Runs one of the two racing vehicles in GameLogic.actors, where actorIndex 0 is the player and 1
 * the opponent, from track placement through driving, lane hops, combat and wreck to drawing.
 * create allocates the buffers and setType picks the type's 28-int row of GameLogic.vehicleData;
 * resetForRace needs both before it rebuilds the model and places the car. getState performs one
 * tick: projectiles, the loopIndex state machine in updateState, lift easing and input.
 * addToDrawList, paint, drawOverlay and drawHud then draw the result. Much data passes through the
 * shared GameLogic.scratch array, so values there must be read before the next call that fills it.
 */
import javax.microedition.lcdui.Graphics;

public class Vehicle extends Sprite {
    
    /**
     * v[0] becomes actorIndex, which the rest of the class tests against 0 to tell the player from
     * the opponent. The arrays are sized for the body plus at most six segments: seven quads in
     * skeleton and seven 256-int blocks in vertices.
     */
    public void create(int[] v) {
        actorIndex = v[0];
        lockX = v[1];
        maxLevel = 2;
        type = -1;
        // Five 8-short records. launchProjectile and updateSparks use them as projectiles,
        // spawnDebris and updateDebris as expanding rings; state bit 0x800000 decides which
        // reading applies.
        debris = new short[40];
        // Six ints per segment (box x, y, w, h, health, damage animation frame) for up to six
        // segments, then counters at 36..39 indexed by segment kind and per-kind random picks at
        // 40..43 used by fireWeapon.
        segmentState = new int[44];
        // Each quad gets 16 directions of 16 ints (eight corner coordinates, then eight
        // edge-normal components), so 7 × 16 × 16 = 1792.
        vertices = new int[1792];
        skeleton = new PolygonSet(7);
        for (int i = 0; i < skeleton.polygonCount; ++i) {
            skeleton.allocate(i, 4);
        }
    }    
    
    /**
     * Drops the buffers. create has to run again before any tick or paint method touches this
     * vehicle, since they all read debris, vertices, skeleton or segmentState.
     */
    public void onStop() {
        super.release();
        debris = null;
        vertices = null;
        if (skeleton != null) {
            skeleton.clear();
        }
        skeleton = null;
        segmentState = null;
    }
    
    public void setType(final int type) {
        
        this.type = type;
        // Every type owns 28 consecutive ints of GameLogic.vehicleData, so type 3 starts at 84.
        // Later code reads offsets from dataIndex, for example +6 as the speed ceiling, +14 as two
        // packed 16-bit damage values and +19 onwards as one packed int per segment.
        dataIndex = this.type * 28;
        GameLogic.ensureSprite(GameLogic.vehicleData[dataIndex]);
    }
    
    /**
     * Must follow create and setType. Mode 0, and mode 1 on level 2, get a full reset of motion,
     * boost and model. Every mode then gets one getState tick, which runs placeOnTrack because
     * loopIndex is set to 0 here.
     */
    public void resetForRace() {
        
        GameLogic.loadActorSprite(actorIndex, GameLogic.vehicleData[dataIndex]);
        selectAnimation(GameLogic.vehicleData[dataIndex + 1]);
        contactFlags = 0;
        surface = GameLogic.vehicleData[dataIndex + 4];
        flags2 = GameLogic.vehicleData[dataIndex + 25];
        height = -1;
        hitTimer = 0;
        effectCount = 0;
        debrisCount = 0;
        debrisIndex = 0;
        flashTimer = 4;
        savedState = 0;
        loopIndex = 0;
        shakeTimer = 0;        
        collisionCooldown = 0;
        turnCounter = 0;
        maxSpeed = GameLogic.vehicleData[dataIndex + 7];
        // actorIndex 0 marks the player vehicle throughout; the player always gets flag 0x40 so it is
        // attached by GameLogic.attach each frame.
        if (actorIndex == 0) {
            flags2 |= 0x40;
        }
        if ((GameLogic.mode == 0) || 
            (GameLogic.mode == 1 && GameLogic.currentLevel == 2) ) {
            
            state = 9;
            // state 9 sets bit 0x1, which paint, chase, explode and bumpRival require, plus bit
            // 0x8. slotMask ~0 marks every segment as present.
            slotMask = ~0;
            flags2 &= ~0x100;
            if (GameLogic.mode == 0) {
                // 1280 is five pixels a tick in the 8.8 fixed point used for speed.
                maxSpeed = 1280;
            }
            if (actorIndex == 0) {
                state |= 0x800;
            }
            hold = 1;
            heading = 0;
            angle = 0;
            lane = 0;
            speed = 0;
            recoilCounter = 0;
            stunTimer = 0;
            inputMask = 0;
            GameLogic.countdown = 0;
            GameLogic.shakeTime = 0;
            bumpCooldown = 0;            
            hitCount = 0;
            repeatCount = 0;
            aimAngle = 0;
            boostDecay = 8;
            if (actorIndex == 0) {
                // (saveData[5] - 10) >> 1 comes off the decay: 14 gives 8 - 2 = 6, so updateBoost
                // drains 512 in 86 ticks instead of 64. Values under 10 raise the decay.
                boostDecay -= GameLogic.saveData[5] - 10 >> 1;                
            }
            boostLevel = 0;
            boostTimer = 0;
            liftX = 0;
            // lane 0 is always set just above, so liftY starts at 4; the 24 branch matches the
            // raised-lane value used by getState.
            liftY = lane == 0 ? 4 : 24;
            shakeTimer = 0;
            hitSlots = 0;
            // initModel sets segmentCount and the rotated quads. buildBounds then needs
            // segmentCount to lay out the HUD boxes, health values and kind counters, so the order
            // matters.
            initModel();
            buildBounds();
            
            if ((GameLogic.stateFlags & 0x8000000) != 0) {
                // Index 10 is segment 1's health (segment × 6 + 4). paint checks it, with index 16
                // for segment 2, before drawing the side lines of drawSuspension.
                segmentState[10] = 50;
            }
        }
        
        if (GameLogic.mode != 0) {
            
            // Clearing 0x800 hands the player's steering to drive and steer instead of
            // computeMove's path following.
            if (actorIndex == 0) {
                state &= ~0x800;
            }
            
            state &= ~0x300000;
            
            // The opponent becomes leader with countdown 8, which placeOnTrack passes to
            // Engine.pathPointAtDistance to choose a starting point further along the path.
            if (GameLogic.currentLevel == 2 && actorIndex != 0 && GameLogic.mode == 1) {
                GameLogic.leader = actorIndex;
                GameLogic.countdown = 8;
            }
        }
        
        // The first tick places the vehicle. Copying worldX/worldY into both history slots keeps
        // drawSuspension from drawing lines back to the previous race's position.
        getState();
        prevX = prevX2 = worldX;
        prevY = prevY2 = worldY;
        activeMask = slotMask;
    }
    
    public void handleTrigger(int trigger) {

        // Acts only on trigger 8 in mode 0 when, within mask 0x16000, only 0x2000 is set. Either
        // branch sets 0x4000 or 0x10000, so the masked value stops equalling 0x2000 and the
        // trigger cannot fire twice.
        if (trigger == 8 && GameLogic.mode == 0 && (GameLogic.stateFlags & 0x16000) == 8192) {
        
            if ((GameLogic.stateFlags & 0x20000) != 0) {
                GameLogic.stateFlags |= 0xc000;
                GameLogic.hudColor = 0xFFFFFF;
                GameLogic.stateFlags |= 0x800000;
                setBoost(true);                
            } else {
                
                GameLogic.hudColor = 0xFF0000;
                GameLogic.stateFlags |= 0x800000;
                GameLogic.stateFlags |= 0x10000;
            }
        }
    }
    
    /**
     * One tick: shifts the position history, advances projectiles or rings, runs updateState,
     * eases liftY toward the lane height, records key state and applies slow damage. Always
     * returns 0.
     */
    public int getState() {
        
        Vehicle rival = actorIndex == 0 ? (Vehicle) GameLogic.actors[1] : (Vehicle) GameLogic.actors[0];
        
        // Two ticks of history feed drawSuspension: prevX/prevY and prevX2/prevY2.
        prevX2 = prevX;
        prevY2 = prevY;
        prevX = worldX;
        prevY = worldY;
        updateSparks();
        updateState();
        
        // liftY eases toward its lane target by half the remaining gap each tick, at least 1:
        // from 4 toward 24 it goes 14, 19, 21, 22, 23, 24; bit 0x40000 marks a lane change in
        // progress.
        if (lane == 1) {
            
            if (liftY < 24) {
                
                state |= 0x40000;
                int gap = 24 - liftY;
                int step = gap >> 1;
                if (step < 1) {
                    step = 1;
                }
                liftY += step;
                if (liftY >= 24) {
                    liftY = 24;
                    state &= ~0x40000;
                    // Landing on the upper lane is the moment explode checks for overlap with the
                    // rival.
                    explode();
                }
            }
        } else {
            
            if (lane == 0) {
                if (liftY != 4) {
                    
                    state |= 0x40000;
                    
                    if (liftY > 4) {
                        int gap = liftY - 4;
                        int step = gap >> 1;
                        if (step < 1) {
                            step = 1;
                        }
                        liftY -= step;
                        if (liftY <= 4) {
                            state &= ~0x40000;
                            liftY = 4;
                            explode();
                        }
                    } else {
                        
                        // Below 4 only occurs after states that set liftY to 0; this path returns
                        // to 4 without calling explode.
                        int gap = 4 - liftY;
                        int step = gap >> 1;
                        if (step < 1) {
                            step = 1;
                        }
                        liftY += step;
                        if (liftY >= 4) {
                            
                            state &= ~0x40000;
                            liftY = 4;
                        }  
                    }
                }
            }
        }
        
        // Bit 0x80 means no key in 0x1f was down. drive and steer read it on the next tick,
        // because updateState runs before this block, so it tells a fresh press from a held key.
        // Releasing key 1 clears the 0x40 that drive sets while it is held.
        if ((Engine.keyState & 0x1f) == 0)  {
            state |= 0x80;
        } else {
            if ( (Engine.keyState & 1) == 0) {
                state &= ~0x40;
            }
            state &= ~0x80;
        }
        
        // A damaged vehicle that still holds loses 1 health every 16 frames on every segment with
        // health left. adjust=true floors health at 1, and zeroSpeed=true skips the speed loss and
        // shake, so this drain never destroys a segment.
        if (hitSlots != 0 && hold > 0) {
        
            if ((GameLogic.frameCounter % 16) == 0 && (state & 0x1000000) == 0) {

                hitRival(rival, 1, true, 0, 0, selectSlots(~0, false, false, true), true, true);            
            }
        }

        return 0;
    }
    
    /**
     * Timers first, then the loopIndex state. State bits as this class uses them: 0x1 drawn,
     * 0x10/0x20 last turn side, 0x40 key 1 held, 0x80 no keys last tick, 0x100 boost at peak,
     * 0x200 wall kick, 0x400 on screen, 0x800 auto-drive, 0x2000 shake phase, 0x4000 beam firing,
     * 0x8000 overlapping rival, 0x10000 crashed, 0x20000 heading spinning, 0x40000 lane hop,
     * 0x80000 spun out, 0x100000 inside a zone, 0x200000 braking, 0x400000 spin sequence, 0x800000
     * rings, 0x1000000 kind-2 segments gone, 0x4000000 wreck scattering, 0x10000000 over
     * foreground, 0x20000000 marker overlaid.
     */
    public void updateState() {
        
        Vehicle player = (Vehicle)GameLogic.actors[0];
        Vehicle rival = this == player ? (Vehicle) GameLogic.actors[1] : player;

        // Flipping 0x2000 every tick makes addToDrawList move the vehicle alternately +2 and -2
        // pixels for the 8 ticks that hitRival sets.
        if (shakeTimer > 0) {
        
            --shakeTimer;
            state ^= 0x2000;
        }
        
        // Follow-up shots: useItem fires once and sets repeatCount. Each time flashTimer runs out
        // while hitTimer is 0, this decrements repeatCount and fires again at lastSlot, so
        // repeatCount 3 gives two more shots before 0x4000 is cleared.
        if ((state & 0x4000) != 0) {
            
            --flashTimer;
            if (flashTimer <= 0 && hitTimer == 0) {
            
                --repeatCount;
                if (repeatCount == 0) {
                    state &= ~0x4000;
                } else {
                    fireWeapon(lastSlot);
                }
            }
        }
        
        if (collisionCooldown > 0) {
            --collisionCooldown;
        }
        
        if (bumpCooldown > 0) {
            --bumpCooldown;
        }
        
        if (hitTimer > 0) {
        
            --hitTimer;
        }
        
        // The chunk thrown by activateSlot moves debrisSpeed × direction >> 8 a tick and slows by
        // 256. Starting at 1792 it travels 7, 6, …, 1 pixels and stops after seven ticks, trailing
        // an effect near it.
        if (debrisSpeed > 0) {
        
            GameLogic.spawnEffect((debrisX >> 8) + (Engine.randomInRange(0, 4) - 2), (debrisY >> 8) + (Engine.randomInRange(0, 4) - 2), 1, 0, 0, 0, 0);
            
            debrisX += (debrisSpeed * debrisDX) >> 8;
            debrisY += (debrisSpeed * debrisDY) >> 8;
            debrisSpeed -= 256;
            if (debrisSpeed <= 0) {
                debrisSpeed = 0;
            }
        }
        
        // The player escapes a spin-out by mashing keys: steer adds 40 per fresh press and this
        // takes 2 per tick back. drawHud shows stunTimer out of 100.
        if (this == player && (state & 0x80000) != 0) {
            
            stunTimer -= 2;
            if (stunTimer < 0) {
                stunTimer = 0;
            }
        }
        
        // Once the player's kind-2 segments are all gone (see activateSlot), the boost is re-armed
        // whenever it runs out and updateBoost stops draining it. Exhaust effects are spawned on
        // some ticks unless drawTarget found the car over a foreground tile.
        if ((state & 0x1000000) != 0) {
            
            if (boostTimer == 0) {
                setBoost(true);
            }
            
            if ((state & 0x10000000) == 0 && (Engine.randomInRange(0, 16) < 8)) {
                
                GameLogic.spawnEffect((worldX >> 8) + (Engine.randomInRange(0, 8) - 4), ((worldY - speed) >> 8) - liftY + (Engine.randomInRange(0, 8) - 4), 1, 21, 0, 0, 0);
            }
        }
        
        // loopIndex states: 0 place on track, 1 mode-0 start (mode 1 jumps to 3), 3 drive, 4 turn
        // to targetAngle then return to savedState, 5 wreck, 6 run into a zone, 7 spin-out, 8 wait
        // for stateTimer. State 2 has no case, so the vehicle is frozen, and drawOverlay skips it.
        switch (loopIndex) {
            
            case 0:
                placeOnTrack();
                break;
                
            case 1:
                
                if (GameLogic.mode == 0) {
                    
                    if (player == this) {
                        GameLogic.updateCardRoute();
                    }
                } else if (GameLogic.mode == 1) {
                    
                    loopIndex = 3;
                }
                break;
                
            case 3:
                
                if (this == player) {
                    
                    // With 0x800 the player follows the track like the opponent; without it, drive
                    // reads the keys. Both leave the step in GameLogic.scratch[0..1] for move.
                    if ((state & 0x800) != 0) {

                       computeMove(GameLogic.scratch, false);
                    } else {
                        drive(GameLogic.scratch);
                    }
                    steer();
                } else {
                    
                    // The opponent follows the path, then slideOffWall bends the step toward open
                    // space. While it is spun out, endSpinOut counts down and brakes.
                    computeMove(GameLogic.scratch, false);
                    slideOffWall(GameLogic.scratch);
                    if ((state & 0x80000) != 0) {
                        endSpinOut();
                    }
                }
                
                if (boostTimer > 0) {
                    updateBoost();
                }                
                
                updateHeading();                
                
                // move applies the step, bounces off walls and may switch loopIndex to 4 or 6 when
                // a zone tile is entered.
                move(GameLogic.scratch, rival);
                
                // markCollided moves flag 0x40 between the two vehicles; only the holder is passed
                // to GameLogic.attach.
                if ((flags2 & 0x40) != 0) {
                    
                    GameLogic.attach(this, true, 2);
                }
                
                if (this == player) {
                    
                    aimAtRival();
                    
                    if ((state & 0x800) == 0) {
                        // The manually driven player is re-snapped to the nearest track node each
                        // tick, so height stays usable for distanceTo and findGroundHeight.
                        clampToRoad();
                    }
                    
                    bumpRival(rival);                    
                } else {
                    if (GameLogic.mode != 0) {
                        chase(rival);
                    }
                }
                                
                drawSmoke();
                                
                break;
                
            case 4: {
                
                // Turns 32 steps a tick the short way round. Angle 240 toward 16 gives diff −224;
                // turn 224 becomes diff 224 and turn 32, so angle steps to 16. The next tick sees
                // turn 0 and returns to savedState.
                int diff = targetAngle - angle;
                int turn = Math.abs(diff);
                if (turn >= 128) {
                    diff = -diff;
                    turn = 256 - turn;
                }
                
                if (turn < 32) {
                    
                    angle = targetAngle;
                    loopIndex = savedState;
                } else if (diff < 0) {
                    
                    angle -= 32;
                    if (angle < 0) {
                        angle += 256;
                    }
                } else {
                    
                    angle += 32;
                    if (angle >= 256) {
                        angle -= 256;
                    }
                }
                
                updateHeading();
                
                if (this == player) {
                    
                    aimAtRival();
                    bumpRival(rival);
                }                
                break;
            }
                
            case 5:
                
                // Wreck: until updateWreck sets 0x4000000, the car coasts along angle. After that
                // stunTimer counts down from 32, and then a wrecked player calls
                // GameLogic.markLoser and a wrecked opponent calls markWinner.
                if ((flags2 & 0x40) != 0) {
                    
                    GameLogic.attach(this, true, 2);
                }
                
                updateWreck();
                
                if ((state & 0x4000000) == 0) {
                
                    GameLogic.scratch[0] = GameUtil.mulSin(speed, angle);
                    GameLogic.scratch[1] = GameUtil.mulCos(speed, angle);
                    move(GameLogic.scratch, rival);
                } else {
                
                    --stunTimer;
                    if (stunTimer < 0) {
                        
                        stunTimer = 0;
                        if (actorIndex == 0) {
                            GameLogic.markLoser();
                        } else {
                            GameLogic.markWinner();
                        }
                    }
                }
                break;
                
            case 6:
                handleCollision(rival);
                break;
                
            // Spin-out started by markLoserState: the player leaves it via steer, the opponent via
            // endSpinOut. liftY is forced to 0 each tick and getState's lane-0 branch raises it to
            // 2 before the next reset. After the state ends, liftY goes to 3 and then 4.
            case 7:
                if (this == player) {
                    steer();
                } else {
                    endSpinOut();
                }
                
                liftY = 0;
                state &= ~0x40000;
                break;
                
            case 8:
                
                // Waits until GameLogic.frameCounter reaches the stateTimer that handleCollision
                // set, then shows the vehicle and starts driving.
                if (GameLogic.frameCounter >= stateTimer) {
                
                    state |= 1;
                    loopIndex = 3;
                }
                break; 
        }
    }
    
    /**
     * Puts the vehicle at its start and chooses the next state by mode. Bit 0 of entry 11 in the
     * level's 12-entry unitTable row lets the mode-1 player start inside a zone found by
     * Engine.findZone instead of at track node 0.
     */
    public void placeOnTrack() {
        
        boolean result = false;
        
        int v = (GameLogic.unitTable[(GameLogic.currentLevel * 12) + 11] & 0xff);
        
        if (actorIndex == 0) {
            
            if (GameLogic.mode == 1 && (v & 1) != 0) {
                result = true;
            }
        } else if (GameLogic.mode == 0) {
            
            surface = 1;
        }
        
        if (result) {
            
            // findZone returns the zone box in scratch[0..3] and its flags in scratch[4]. The box
            // centre becomes the 8.8 position, and bits 9–10 pick one of four quarter-turn
            // facings.
            if (Engine.findZone(1 << 14, 0, 1 << 12, 1 << 12, GameLogic.scratch)) {
                
                worldX = ((GameLogic.scratch[0] + GameLogic.scratch[2]) >> 1) << 8;
                worldY = ((GameLogic.scratch[1] + GameLogic.scratch[3]) >> 1) << 8;

                switch ((GameLogic.scratch[4] >> 9) & 3) {
                    case 0: angle = 192; break;
                    case 1: angle = 0; break;
                    case 2: angle = 64; break;
                    case 3: angle = 128; break;
                }
                
                // snapToTrack takes the pixel position in scratch[1..2] and returns a node index
                // in scratch[0]. height stores it and is later fed back to Engine.stepOnTrack as
                // the current node.
                GameLogic.scratch[1] = (worldX >> 8);
                GameLogic.scratch[2] = (worldY >> 8);
                Engine.snapToTrack(surface, GameLogic.scratch, false);
                height = GameLogic.scratch[0];
                
            } else {
                result = false;
            }
        }
        
        if (!result) {
            
            // Fallback start: one step from node 0 gives the first path point and node.
            GameLogic.scratch[0] = 0;
            Engine.stepOnTrack(surface, GameLogic.scratch, 1, false);
            worldX = GameLogic.scratch[1] << 8;
            worldY = GameLogic.scratch[2] << 8;
            height = GameLogic.scratch[0];
            angle = Engine.heightAt(surface, 0);
        }
        
        // shakeTimer is 0 after resetForRace, so bit 0x1 is normally set here.
        if (shakeTimer <= 0) {
        
            state |= 1;
        }
        
        switch (GameLogic.mode) {
            
            case 0:
                loopIndex = 1;
                break;
                
            case 1:
            case 2:
                
                // In modes 1 and 2 the player drives at once. The leading opponent starts at the
                // path point Engine.pathPointAtDistance gives for countdown and maxSpeed, one node
                // further on. Any other opponent is hidden and parked in state 8.
                if (actorIndex == 0) {
                    loopIndex = 3;
                } else {
                    if (GameLogic.leader == actorIndex) {
                        Engine.pathPointAtDistance(surface, GameLogic.countdown, maxSpeed, GameLogic.scratch);
                        worldX = GameLogic.scratch[1] << 8;
                        worldY = GameLogic.scratch[2] << 8;
                        height = GameLogic.scratch[0] + 1;
                        loopIndex = 3;
                    } else {
                        state &= ~1;
                        loopIndex = 8;
                    }
                }
                break;
        }
        
        targetX = worldX;
        targetY = worldY;
        
        // Rounds to the nearest multiple of 16 to match the 16 precomputed directions: 200 becomes
        // 208, and 7 becomes 0.
        angle = ((angle + 8) / 16) * 16;
        updateHeading();
        updateSprites();
        
        if (actorIndex == 0) {
            aimAtRival();
        }
        
        if ((flags2 & 0x40) != 0) {
        
            GameLogic.attach(this, false, 2);
        }

        // Clears stateFlags bits 0x08000000, 0x00040000 and 0x00001000. chase sets 0x40000 again,
        // and handleCollision sets 0x1000.
        GameLogic.stateFlags &= 0xf7fbefff;
    }
    
    /**
     * State 6, entered when move found a zone tile: the car runs straight at the zone's edge
     * target. When computeMove with checkOnly reports that the target is no longer getting closer,
     * the arrival is scored and loopIndex becomes 2, which freezes the car.
     */
    public void handleCollision(Vehicle rival) {
        
        boolean result = false;
        
        if (computeMove(GameLogic.scratch, true)) {
            
            if (actorIndex == 0) {
                // A player arriving outside mode 2 sets stateFlags 0x40. If the opponent has not
                // arrived (0x1000 clear), the player becomes leader and the opponent's stateTimer
                // becomes sqrt(distance) / pixels per tick: distance 40000 at maxSpeed 1280 gives
                // 200 / 5 = 40, which state 8 compares with GameLogic.frameCounter.
                if (GameLogic.mode != 2 && !result) {
                    GameLogic.stateFlags |= 0x40;
                    if ((GameLogic.stateFlags & 0x1000) == 0) {
                        GameLogic.leader = actorIndex;
                        rival.stateTimer = GameUtil.sqrt(distanceTo(rival, true)) / (maxSpeed >> 8);
                    }
                } else if (result) {
                    if ((GameLogic.stateFlags & 0x1000) != 0) {
                        
                        if (hitCount > rival.hitCount) {
                            GameLogic.markWinner();
                        } else {
                            GameLogic.markLoser();
                        }
                    } else {
                    
                        flags2 &= ~0x40;
                        rival.flags2 |= 0x40;
                        GameLogic.stateFlags |= 0x1000;
                    }
                } else if ((GameLogic.stateFlags & 0x400000) == 0) {
                    
                    GameLogic.markWinner();
                }
            } else {
                
                if (result) {
                
                    if ((GameLogic.stateFlags & 0x1000) != 0) {
                    
                        if (hitCount > rival.hitCount) {
                        
                            GameLogic.markLoser();
                        } else {
                            GameLogic.markWinner();
                        }
                    } else {
                    
                        GameLogic.stateFlags |= 0x1000;
                        state &= ~1;
                    }
                } else {
                    
                    // An arriving opponent becomes leader. Outside mode 2 it sets 0x1000 and
                    // hides. In mode 2 the player loses unless the player reached the zone first
                    // (0x200000).
                    GameLogic.leader = actorIndex;
                    GameLogic.countdown = 0;
                    if (GameLogic.mode != 2) {
                        GameLogic.stateFlags |= 0x1000;
                        state &= ~1;
                    } else if ((GameLogic.stateFlags & 0x200000) == 0) {
                    
                        GameLogic.markLoser();
                    }
                }
            }
            
            loopIndex = 2;
        }
        
        // The step is added directly, so walls are not swept in state 6.
        worldX += GameLogic.scratch[0];
        worldY += GameLogic.scratch[1];
        
        updateHeading();
        updateSprites();        
        
        if ((flags2 & 0x40) != 0) {
            GameLogic.attach(this, true, 2);
        }
        
        drawSmoke();
    }
    
    /**
     * Uses the item at GameLogic.entityFlags[slot], whose kind sits in bits 4–8. Kinds come in
     * lane pairs: 6, 7, 8 and 9 need lane 0, while 12, 13, 10 and 11 need lane 1. 6/12 fire mask
     * 4, 7/13 mask 1, 8/10 mask 2, and 9/11 boost. When armed, 14 (lane 1) and 15 (lane 0) collect
     * the next entry. Other kinds and wrong lanes return with the entry untouched.
     */
    public void useItem(int slot) {
        
        // Armed means at least one kind-1 segment survives (its counter is at index 37).
        int armed = segmentState[37] > 0 ? 1 : 0;
        int weapon = -1;
        int item = GameLogic.entityFlags[slot];
        int kind = item >> 4;
        kind &= 31;
        
        switch (kind) {                
            case 6:
            case 12:
                
                if ((kind == 6 && lane != 0) || (kind == 12 && lane != 1)) {
                    return;
                }
                weapon = 4;
                break;
                
            case 7:
            case 13:
                
                if ((kind == 7 && lane != 0) || (kind == 13 && lane != 1)) {
                    return;
                }
                weapon = 1;
                break;
                
            case 8:
            case 10:
                
                if ((kind == 8 && lane != 0) || (kind == 10 && lane != 1)) {
                    return;
                }
                weapon = 2;
                break;
                
            case 9:
            case 11:
                
                if ((kind == 9 && lane != 0) || (kind == 11 && lane != 1)) {
                    return;
                }
                setBoost(true);
                break;
                
            case 14:
            case 15:
                if (armed != 0 && (kind != 15 || lane == 0) && (kind != 14 || lane == 1)) {
                    repeatCount = 1;
                    collectItem(slot + 1);
                    break;
                } else {
                    return;
                }
                
            default:
                return;
        }
        
        if (weapon != -1) {
            
            // Weapon items are left unused when the vehicle is unarmed or flags2 has 0x400.
            if (armed == 0 || (flags2 & 0x400) != 0) {
                return;
            }
            
            repeatCount = 1;
            
            if (actorIndex == 0) {
                
                // Against an opponent of type 9 the player always fires mask 4, which selects that
                // opponent's kind-3 segments.
                if (((Vehicle)GameLogic.actors[1]).type == 9) {
                    weapon = 4;
                }
                
                // saveData[6] adds extra shots: 16–17 gives 2, 18–19 gives 3, and 20 or more gives
                // 4.
                byte shots = GameLogic.saveData[6];
                if (shots >= 20) {
                    repeatCount = 4;
                } else if (shots >= 18) {
                    repeatCount = 3;
                } else if (shots >= 16) {
                    repeatCount = 2;
                }
            }
            
            // lastSlot lets updateState repeat the same mask for follow-up shots.
            lastSlot = weapon;
            fireWeapon(weapon);
        }

        // Every used item ends with bits 9–16 cleared, bits 0x3200 set and bit 0 cleared.
        GameLogic.entityFlags[slot] &= ~0x1fe00;
        GameLogic.entityFlags[slot] |= 0x3200;
        GameLogic.entityFlags[slot] &= ~1;
    }
    
    /**
     * Opponent AI for modes other than 0; it runs only while the car is drawn and holding. It
     * publishes the bearing, tracks overlap and range, then may hop lanes, boost, brake near the
     * rival or fire back after the rival was hit. None of these actions run mid-hop or during a
     * spin-out.
     */
    public void chase(Vehicle rival) {
        
        int attackFlags = GameLogic.vehicleData[dataIndex + 27];
        int aiFlags = GameLogic.vehicleData[dataIndex + 26];
        
        if ((state & 1) != 0 && hold != 0) {
            
            if (type == 7) {
            
                spinBlades(rival);
            }
            
            state &= ~0x200000;
            int rivalAngle;
            // The angle from the rival to this vehicle is also published as GameLogic.compassAngle.
            GameLogic.compassAngle = rivalAngle = GameUtil.angle((worldX - rival.worldX) >> 8, (worldY - rival.worldY) >> 8);
            rivalAngle += 128;
            if (rivalAngle > 256) {
                rivalAngle -= 256;
            }
            
            // Overlap with the rival sets 0x8000; together with aiFlags 0x20, that makes the car
            // hop lanes.
            if (skeleton.collides(0, 0, 0, 0, rival.skeleton)) {
                state |= 0x8000;
            } else {
                state &= ~0x8000;
            }
            
            // distanceTo returns a signed squared distance; 176² = 30976 is the threshold for
            // stateFlags 0x40000.
            int distance = distanceTo(rival, (flags2 & 0x200) == 0);
            if (Math.abs(distance) >= 176 * 176) {
                GameLogic.stateFlags |= 0x40000;
            } else {
                GameLogic.stateFlags &= ~0x40000;
            }

            if ((state & 0xc0000) != 0) {
                return;
            }

            // Hops lanes when blocked by the rival (with aiFlags 0x20), every 150 frames, or while
            // collisionCooldown runs. It never hops mid-hop, during bumpCooldown, or on tiles that
            // force a lane (contactFlags 0x1 or 0x10).
            if (((aiFlags & 0x20) != 0 && (state & 0x8000) != 0 || (GameLogic.frameCounter % 150) == 0 || collisionCooldown > 0)
                    && (state & 0x40000) == 0 && bumpCooldown == 0 && (contactFlags & 0x11) == 0) {

                setLane(lane == 1 ? 0 : 1);
            }
            
            // Boosts when the rival is more than 150 pixels away (22500 = 150²); a negative
            // distance never qualifies.
            if ((aiFlags & 0x14) != 0 && boostTimer == 0 && distance > 22500) {
                setBoost(true);
            }

            // Brakes within 50 pixels (2500) unless a cooldown or boost is running: speed falls 64
            // a tick to the floor at offset 5, and 0x200000 stops computeMove from accelerating.
            // 0x200000 is cleared at the top of each call, so braking lasts only while the
            // condition holds. Negative distances also pass the test.
            if ((aiFlags & 1) != 0 && (rival.state & 0xc0000) == 0 && (contactFlags & 0x24) == 0 && collisionCooldown == 0
                    && bumpCooldown == 0 && boostTimer == 0 && distance < 50 * 50) {
                    
                state |= 0x200000;
                speed -= 64;
                if (speed < GameLogic.vehicleData[dataIndex + 5]) {
                    speed = GameLogic.vehicleData[dataIndex + 5];
                }
            }

            // Fires at every kind (mask −1) while the rival's hitTimer runs and this car's does
            // not.
            if ((aiFlags & 0x80) != 0 && rival.hitTimer > 0 && hitTimer == 0) {

                repeatCount = 1;
                fireWeapon(-1);
            }
        }
    }
    
    /**
     * Called when a lane hop lands. The check needs both cars drawn and holding, their quads
     * overlapping, and none of 0x1090000 (kind-2 loss, spin-out, crash) on the rival. The car
     * whose offset-8 value is larger or equal wins: with attack flag 0x10 it rams, landing on lane
     * 1 crashes the rival, and landing on lane 0 spins it out. Otherwise this car bounces back to
     * the lane it left.
     */
    public void explode() {
        
        Vehicle rival = (Vehicle) GameLogic.actors[actorIndex == 0 ? 1 : 0];
        
        if (hold != 0 && (rival.state & 1) != 0 && rival.hold != 0 && (state & 1) != 0) {
        
            if ((rival.state & 0x1090000) == 0 && skeleton.collides(0, 0, 0, 0, rival.skeleton)) {
                
                if (GameLogic.vehicleData[rival.dataIndex + 8] <= GameLogic.vehicleData[dataIndex + 8]) {
                    if ((GameLogic.vehicleData[dataIndex + 27] & 0x10) != 0) {
                    
                        ramRival();
                    } else if (lane == 1) {
                    
                        rival.crash();
                    } else {
                        rival.markLoserState();
                    }
                } else {
                    
                    lane = (lane == 0 ? 1 : 0);
                    // liftY jumps straight to the lane height so getState does not start another
                    // lane change.
                    liftY = lane == 0 ? 4 : 24;
                }
            }
        }
    }
    
    /**
     * Player input in modes other than 0. While spun out, keys end the spin (state 7) or add to
     * stunTimer (after a crash). Otherwise key bit 2 hops to lane 1 and bit 4 to lane 0.
     */
    public void steer() {
        
        if (GameLogic.mode == 0) {
            return;
        }
        
        if ((state & 0x80000) != 0) {
            
            // In state 7, any key in inputMask (2, from markLoserState) restores savedState at
            // once. After a crash (inputMask 4, and key 1 also counts), each fresh press adds 40;
            // a press is fresh when no keys were down the tick before. Three presses a few ticks
            // apart reach 100 despite the decay of 2 a tick, and that clears crash, spin and
            // heading spin.
            if ((Engine.keyState & inputMask) != 0 || ((Engine.keyState & 1) != 0 && loopIndex != 7)) {
                
                if (loopIndex == 7) {
                    loopIndex = savedState;
                    state &= ~0x80000;
                    // 0xfeffffff clears stateFlags 0x1000000, which ramRival sets.
                    GameLogic.stateFlags &= 0xfeffffff;
                } else if ((state & 0x80) != 0) {
                    
                    stunTimer += 40;
                    if (stunTimer >= 100) {
                    
                        GameLogic.stateFlags &= 0xfeffffff;
                        state &= ~0xb0000;
                    }
                }
            }
        } else if ((Engine.keyState & 2) != 0) {
            setLane(1);
        } else if ((Engine.keyState & 4) != 0) {
            setLane(0);
        }
    }
    
    /**
     * Computes the manual player's step for this tick into v[0..1]. Key bit 8 turns toward lower
     * angles and 0x10 toward higher ones, in steps of 16, one sprite direction. Speed is kept in
     * step with boostLevel.
     */
    public void drive(final int[] v) {

        v[0] = 0;
        v[1] = 0;
        
        --tickCounter;
        
        if ((Engine.keyState & 8) != 0) {

            // A repeated tap on the same side turns 32 when it comes within three ticks of the
            // last turn, else 16. A tap means no keys were down the tick before. tickCounter is
            // reset to 4 on each turn and decremented on every call.
            if ((state & 0x10) != 0 && (state & 0x80) != 0) {
                
                if (tickCounter > 0) {
                    angle -= 0x20;
                } else {
                    angle -= 0x10;
                }
            } else {
                
                if (boostTimer == 0) {
                    
                    // Turning off the boost adds a quarter-speed push along the old heading, e.g.
                    // speed 2048 gives 512.
                    int time = speed * 512 / 2048;
                    v[0] += GameUtil.mulSin(time, angle);
                    v[1] += GameUtil.mulCos(time, angle);
                }
                
                // Holding the key turns on the first tick and then on every third tick:
                // recoilCounter counts 1 and 2 before the next 16-step turn.
                if ((state & 0x10) != 0 && recoilCounter < 2) {
                    ++recoilCounter;
                } else {
                    angle -= 0x10; 
                    recoilCounter = 0;
                }
            }
            
            state |= 0x10;
            state &= ~0x20; 
            tickCounter = 4;
            if (angle < 0) {
                angle += 256;
            }
        } else if ((Engine.keyState & 0x10) != 0) {
            
            if ((state & 0x20) != 0 && (state & 0x80) != 0) {
                
                if (tickCounter > 0) {
                    angle += 0x20;
                } else {
                    angle += 0x10;
                }
            } else {
                
                if (boostTimer == 0) {
                    
                    int time = speed * 512 / 2048;
                    v[0] += GameUtil.mulSin(time, angle);
                    v[1] += GameUtil.mulCos(time, angle);
                }
                
                if ((state & 0x20) != 0 && recoilCounter < 2) {
                    ++recoilCounter;
                } else {
                    angle += 0x10; 
                    recoilCounter = 0;
                }
            }
            
            state |= 0x20;
            state &= ~0x10;
            tickCounter = 4;
            if (angle >= 256) {
                angle -= 256;
            }
        }
        
        if (boostTimer == 0) {

            // With no key down, boostLevel refills toward 64. It gains 10 on the first idle tick
            // after keys were down if a turn-side or brake bit is set, else 1 a tick. Holding key
            // 1 drains by slideCounter, which grows each tick: from 64 the level goes 63, 61, 58,
            // 54.
            if ((Engine.keyState & 0x1f) == 0) {
            
                slideCounter = 0;
                int gain = 0;
                if ((state & 0x80) == 0 && (state & 0x70) != 0) {
                    gain = 10;
                } else {
                    gain++;
                }

                if (boostLevel + gain >= 64) {
                    gain = 64 - boostLevel;
                }
                
                boostLevel += gain;
            } else if ((Engine.keyState & 1) != 0) {
            
                ++slideCounter;
                int drain = boostLevel - slideCounter < 0 ? boostLevel : slideCounter;
                boostLevel -= drain;
                state |= 0x40;
            }
         
            // Speed follows boostLevel through setSpeed, capped at offset 6. With boostLevel 0
            // speed is left unchanged.
            if (boostLevel > 0) {
                
                setSpeed(boostLevel);
                if (speed > GameLogic.vehicleData[dataIndex + 6]) {
                    
                    speed = GameLogic.vehicleData[dataIndex + 6];
                }
            }
        } else {
            // While boosting, setSpeed forces 2048.
            setSpeed(boostTimer + boostLevel);
        }

        // speed is taken along the heading in 8.8 fixed point, kept within 0..2048 (at most 8
        // pixels a tick).
        if (speed < 0) {
            speed = 0;
        } else if (speed > 2048) {
            speed = 2048;
        }
        
        v[0] += GameUtil.mulSin(speed, angle);
        v[1] += GameUtil.mulCos(speed, angle);
    }
    
    /**
     * Path following for the opponent and the auto-driven player. It adjusts speed and steps along
     * angle. When that step would not bring the car closer to targetX/Y, it moves to the next
     * track node and either snaps to it or enters turn state 4. With checkOnly it only reports
     * that arrival by returning true; otherwise it returns false.
     */
    public boolean computeMove(final int[] v, boolean checkOnly) {
        
        if (speed > 0 && boostLevel < 64) {
            // The level rises by 5 a tick up to 64.
            boostLevel = Engine.clamp(boostLevel + 5, 0, 64);
        }
        
        int stepX = 0;
        int stepY = 0;
        
        // A crashed car (0x10000) just slides straight at its current speed; state 6 takes the
        // normal branch instead.
        if ((state & 0x10000) != 0 && loopIndex != 6) {
            
            stepX = GameUtil.mulSin(speed, angle);
            stepY = GameUtil.mulCos(speed, angle);
        } else {
            
            if (boostTimer == 0) {
                
                // Accelerates 256 a tick up to maxSpeed unless braking or not holding. Above
                // maxSpeed, for example after a boost, it eases down 64 a tick.
                if (speed < maxSpeed && (state & 0x200000) == 0 && hold > 0) {
                    
                    speed += 256; 
                    if (speed > maxSpeed) {
                        speed = maxSpeed;
                    }
                } else if (speed > maxSpeed) {
                    
                    speed -= 64;
                }
            }
            
            if (speed < 0) {
                speed = 0;
            } else if (speed > 2048) {
                speed = 2048;
            }
            
            int gapX = (targetX - worldX) >> 8;
            int gapY = (targetY - worldY) >> 8;

            stepX = GameUtil.mulSin(speed, angle);
            stepY = GameUtil.mulCos(speed, angle);
            int nextGapX = ((targetX - (worldX + stepX)) >> 8);
            int nextGapY = ((targetY - (worldY + stepY)) >> 8);
            
            gapX *= gapX;
            gapY *= gapY;
            nextGapX *= nextGapX;
            nextGapY *= nextGapY;
            
            int gapSq = gapX + gapY;
            int nextGapSq = nextGapX + nextGapY;
            
            // Arrival test on squared pixel gaps. A target 10 px ahead at speed 2048 (8 px) gives
            // 100 against 4, so the car is still closing. One tick later it gives 4 against 36, so
            // the node counts as passed. Speeds under 256 never trigger it.
            if (((gapSq - nextGapSq) <= 0) && speed >= 256) {
                
                if (checkOnly) {
                    v[0] = stepX;
                    v[1] = stepY;
                    return true;
                } else {
                    
                    GameLogic.scratch[0] = height;
                    // flags2 0x100 is passed through to stepOnTrack; resetForRace clears it in the
                    // modes it fully resets.
                    Engine.stepOnTrack(surface, GameLogic.scratch, 1, (flags2 & 0x100) != 0);
                
                    height = GameLogic.scratch[0];
                    targetX = GameLogic.scratch[1] << 8;
                    targetY = GameLogic.scratch[2] << 8;
                    targetAngle = GameUtil.angle(((targetX - worldX) >> 8) * 1024, ((targetY - worldY) >> 8) * 1024);
                    int turn = Math.abs(targetAngle - angle);
                    if (turn >= 128) {
                        turn = 256 - turn;
                    }
                    
                    // Turns over 32 steps are taken gradually by state 4, which returns to the
                    // current state afterwards.
                    if (turn > 32) {
                        
                        savedState = loopIndex;
                        loopIndex = 4;
                    } else {
                        angle = targetAngle;
                    }
                    
                    stepX = GameUtil.mulSin(speed, angle);
                    stepY = GameUtil.mulCos(speed, angle);
                }                
            }
        }
        
        v[0] = stepX;
        v[1] = stepY;
        return false;
    }
    
    /**
     * Steering aid for the opponent. It probes a quarter turn to each side and, if either side has
     * at least 25 pixels of room (625 squared), adds a one-pixel sideways push toward the roomier
     * side. The chosen side holds for 16 ticks counted in turnCounter before being chosen again;
     * hitRival resets it to 0.
     */
    public void slideOffWall(final int[] v) {
        
        int pushX = 0;
        int pushY = 0;
        
        if (GameLogic.mode != 0 && (contactFlags & 1) == 0 && ((flags2 & 8) == 0 || (state & 0x400) != 0)) {
            
            int moveX = v[0];
            int moveY = v[1];

            int roomPlus = probeDistance(64);
            int roomMinus = probeDistance(-64);
            
            // v is GameLogic.scratch, which probeDistance and its sweep overwrite, so the step
            // saved beforehand is put back.
            v[0] = moveX;
            v[1] = moveY;

            if (roomPlus >= 625 || roomMinus >= 625) {
                
                if (turnCounter == 0) {
                
                    turnCounter = roomPlus > roomMinus ? 16 : -16;
                } else {
                    turnCounter -= (turnCounter > 0 ? 1 : -1);
                }
                
                int sideAngle;
                if (turnCounter > 0) {
                    sideAngle = angle + 0x40;
                } else {
                    sideAngle = angle - 0x40;
                }
                
                pushX += GameUtil.mulSin(256, sideAngle);
                pushY += GameUtil.mulCos(256, sideAngle);
                
                v[0] += pushX;
                v[1] += pushY;
            }
        }
    }
    
    /**
     * Opponent recovery. It brakes (0x200000) while stunTimer counts down. At 0 it clears crash,
     * heading spin and spin-out, and findGroundHeight sends it through state 4 back to state 3,
     * aiming at the farthest reachable node.
     */
    public void endSpinOut() {
        
        state |= 0x200000;
        
        --stunTimer;
        if (stunTimer <= 0) {
            
            if ((state & 0x10000) == 0) {
                loopIndex = savedState;
            }
            
            state &= ~0xb0000;
            stunTimer = 0;
            findGroundHeight();
        }
    }
    
    /**
     * heading is the drawn direction. It follows angle, or spins 32 a tick (a full turn every 8
     * ticks) while 0x20000 is set. The sequence is the nearest of 16 directions: heading 250 gives
     * (258 / 16) & 15 = 0.
     */
    public void updateHeading() {
        
        if ((state & 0x20000) == 0) {
            
            heading = angle;
        } else {
            heading += 32;
            if (heading >= 256) {
                heading -= 256;
            }
        }
        
        int sequence = 0;
        
        // Models with flags2 0x80 stay on sequence 0 except while 0x400000 plays spinPhase through
        // getSequenceCount(this) steps.
        if ((flags2 & 0x80) != 0) {
            
            if ((state & 0x400000) != 0) {
                
                int sequenceCount = getSequenceCount(this);
                
                ++spinPhase;
                if (spinPhase >= sequenceCount) {
                    
                    spinPhase = 0;
                    state &= ~0x400000;
                }
                
                sequence = spinPhase;
            }
        } else {
            
            sequence = ((heading + 8) / 16) & 0xf;
        }
        
        // Type 6 has two frames per direction and alternates them by frame parity, so direction 3
        // shows sequence 6 or 7.
        if (type == 6) {
            setSequence(((sequence * 2) + (GameLogic.frameCounter & 1)) & 0x1f);
        } else {
            setSequence(sequence);
        }
    }
    
    /**
     * Moves the collision quads to the current position, copying the precomputed corners of the
     * current direction block. The block offset is direction × 16 ints inside each quad's 256-int
     * area.
     */
    public void updateSprites() {
        
        int baseX = worldX >> 8;
        int block = 0;
        if ((flags2 & 0x80) != 0) {
            block = 0;
        } else {
            block = ((((heading + 8) / 16) & 0xf) * 16);
        }
        
        int baseY = worldY >> 8;
        // Quad 0 is the body, loaded from the 16-int block for the current direction; segment
        // quads are offset by the hop height liftY and the speed lift.
        skeleton.load(0, vertices, 0 + block, baseX, baseY);
        int segmentY = ((worldY - speed) >> 8) - liftY;
        
        for (int i = 1; i < segmentCount + 1; ++i) {
            skeleton.load(i, vertices, (i * 16 * 16) + block, baseX, segmentY);
        }
    }
    
    /**
     * Precomputes the body box (pose) and each segment box (fillBox) for 16 directions, 16 angle
     * steps apart. For each it stores the rotated corners, in the order left-top, right-top,
     * right-bottom, left-bottom, then unit edge normals. updateSprites only copies these blocks,
     * so this must run first. Each box needs nonzero width and height for the normal division.
     */
    public void initModel() {
        
        setSequence(0);
        
        buildPose(true);
        // segmentCount comes from getFrameCount(this) and bounds every per-segment loop in the
        // class; the arrays from create hold at most six segments.
        segmentCount = getFrameCount(this);
        
        int angleStep = 16;
        
        for (int i = 0; i < segmentCount + 1; ++i) {
            
            int stepAngle = 0;
            
            for (int j = 0; j < 16; ++j) {
                
                int sin = GameUtil.sin(stepAngle);
                int cos = GameUtil.cos(stepAngle);
                
                int base = (i * 16 * 16) + (j * 16);
                
                int left;
                int top;
                int right;
                int bottom;
                if (i == 0) {
                    left = (pose[0] >> 8);
                    top = (pose[1] >> 8);
                    right = (pose[2] >> 8);
                    bottom = (pose[3] >> 8);
                } else {
                    fillBox(i - 1, GameLogic.scratch, 0);
                    left = (GameLogic.scratch[0] >> 8);
                    top = (GameLogic.scratch[1] >> 8);
                    right = (GameLogic.scratch[2] >> 8);
                    bottom = (GameLogic.scratch[3] >> 8);
                }
                
                vertices[base + 6] = vertices[base + 0] = left;
                vertices[base + 3] = vertices[base + 1] = top;
                vertices[base + 4] = vertices[base + 2] = right;
                vertices[base + 7] = vertices[base + 5] = bottom;
                
                int x0;
                int x1;
                int y0;
                int y1;
                for (int k = 0; k < 8; k += 2) {
                    
                    x0 = vertices[0 + base + k];
                    y0 = vertices[1 + base + k];
                    // Rotates the corner by the direction's sin and cos, shifting the products
                    // down 16 bits.
                    vertices[0 + base + k] = (((x0 * sin) - (y0 * cos)) >> 16);
                    vertices[1 + base + k] = (((y0 * sin) +(x0 * cos)) >> 16);
                }
                
                // Unit edge normals of the rotated quad
                for (int k = 0; k < 8; k += 2) {
                    
                    x0 = vertices[0 + base + k];
                    y0 = vertices[1 + base + k];
                    
                    if (k + 2 >= 8) {
                        x1 = vertices[0 + base];
                        y1 = vertices[1 + base];
                    } else {
                        x1 = vertices[0 + base + (k + 2)];
                        y1 = vertices[1 + base + (k + 2)];
                    }
                    
                    int normalX = -(y1 - y0);
                    int normalY = (x1 - x0);
                    int edgeLength = GameUtil.sqrt((normalX * normalX) + (normalY * normalY));
                    
                    // The normal is (−dy, dx) divided by the edge length, stored scaled by 65536.
                    vertices[base + 8 + k] = ((normalX) << 16) / edgeLength;
                    vertices[base + 9 + k] = ((normalY) << 16) / edgeLength;
                }
                
                stepAngle += angleStep;
            }
        }
        
        updateHeading();
        updateSprites();
    }
    
    /**
     * boostTimer ramps up 64 a tick from 64 to 512 (seven ticks) and sets 0x100 at the peak. It
     * then drains by boostDecay a tick unless 0x1000000 holds it, and at 0 setBoost(false) ends
     * the boost. With a decay of 8 the peak phase lasts 64 ticks.
     */
    public void updateBoost() {
        
        if (boostTimer > 0) {
            
            if ((state & 0x100) == 0) {
            
                boostTimer += 64;
                if (boostTimer >= 512) {
                    state |= 0x100;
                    boostTimer = 512;
                }
            } else if ((state & 0x1000000) == 0) {
            
                boostTimer -= boostDecay;
                if (boostTimer <= 0) {
                    setBoost(false);
                }
            }
        }
    }
    
    /**
     * Aims the player's marker at actors[1]. aimAngle is the bearing to it, and shadowX/Y place
     * the marker 5 pixels out, a quarter turn from the snapped facing on the rival's side. Facing
     * 0 and bearing 40 give relative 40 < 128, so 0 − 192 + 256 = 64.
     */
    public void aimAtRival() {
  
        int facing = ((heading + 8) / 16) * 16;
        Vehicle target = (Vehicle)GameLogic.actors[1];
        
        aimAngle = GameUtil.angle(target.worldX - worldX, target.worldY - worldY);
        int shadowAngle = aimAngle - facing;
        if (shadowAngle < 0) {
            shadowAngle += 256;
        }
        
        shadowAngle = facing + (shadowAngle < 128 ? -192 : 192);
        if (shadowAngle < 0) {
            shadowAngle += 256;
        } else if (shadowAngle > 256) {
            shadowAngle -= 256;
        }
        
        // 0x2000000, set when the marker angle is below 128, makes paint draw the marker after the
        // body instead of before it.
        if (shadowAngle < 128) {
            state |= 0x2000000;
        } else {          
            state &= 0xfdffffff;
        }
        shadowX = GameUtil.mulSin(5 << 8, shadowAngle);
        shadowY = GameUtil.mulCos(5 << 8, shadowAngle);        
    }
      
    /**
     * Blades for the type-7 opponent. After frame 32 the spin starts once. Each tick two blade
     * points, at aimAngle and aimAngle + 128, are placed on an ellipse rotated by the car's angle
     * and loaded into quads 3 and 4, each spawning an effect. Each point inside one of the rival's
     * kind-2 or kind-3 segments on the same lane deals 40.
     */
    public void spinBlades(Vehicle rival) {

        int block = (((heading + 8) / 16) & 0xf) * 16;
        int baseY = ((worldY - speed) >> 8) - liftY;
        
        if ( (state & 0x400000) == 0 && GameLogic.frameCounter > 32 )
        {
            state |= 0x400000;
            selectAnimation(0);
            aimAngle = 0;
            // spinPhase packs two 16-bit radii, starting at 2048 in the high half and 1024 in the
            // low half.
            spinPhase = 134218752;
        }
        
        if ( (state & 0x400000) != 0 ) 
        {
            int sin = GameUtil.sin(angle);
            int cos = GameUtil.cos(angle);
            
            int spinCos = spinPhase >> 16;
            int spinSin = spinPhase & 0xffff;
            
            int mulSinA = GameUtil.mulSin( spinCos >> 8, aimAngle);
            int mulCosA = GameUtil.mulCos( spinSin >> 8, aimAngle);
            
            int bladeX = (worldX >> 8) + ((mulSinA * sin) - (mulCosA * cos) >> 16);
            int bladeY = baseY + ((mulCosA * sin) + (mulSinA * cos) >> 16);
            
            skeleton.load(3, vertices, 0x300 + block, bladeX, bladeY);
            GameLogic.spawnEffect(bladeX, bladeY, 11, 0x58, 0, 0, 0);
            
            if (rival.lane == lane && rival.skeleton.findContaining(1, -1, bladeX, bladeY, rival.slotMask) != -1) 
            {
               rival.hitRival(this, 0x28, false, bladeX, bladeY, rival.selectSlots(6, false, false, true), false, false);
            }
            
            int oppositeAngle = aimAngle + 128;
            oppositeAngle %= 256;
            mulSinA = GameUtil.mulSin( spinCos >> 8, oppositeAngle);
            mulCosA = GameUtil.mulCos( spinSin >> 8, oppositeAngle);

            bladeX = (worldX >> 8) + ((mulSinA * sin) - (mulCosA * cos) >> 16);
            bladeY = baseY + ((mulCosA * sin) + (mulSinA * cos) >> 16);

            skeleton.load(4, vertices, 0x400 + block, bladeX, bladeY);
            GameLogic.spawnEffect(bladeX, bladeY, 11, 0x58, 0, 0, 0);
            
            if (rival.lane == lane && rival.skeleton.findContaining(1, -1, bladeX, bladeY, rival.slotMask) != -1) 
            {
               rival.hitRival(this, 0x28, false, bladeX, bladeY, rival.selectSlots(6, false, false, true), false, false);
            }
            
            // Each tick the high radius grows by 256 up to 0x2000 and the low one by 128 up to
            // 2048, while the blades advance 8 steps.
            if ( spinCos < 0x2000 )
            {
                spinCos += 256;
                
                if ( spinCos > 0x2000 )
                    spinCos = 0x2000;
            }
            
            if ( spinSin < 2048 )
            {
                spinSin += 128;
                if ( spinSin > 2048 )
                    spinSin = 2048;
            }

            aimAngle += 8;
            
            if ( aimAngle > 0x100 )
                aimAngle -= 0x100;
            
            spinPhase = ((spinCos & 0xffff) << 16) | (spinSin & 0xffff);
        }
    }
    
    /**
     * Ignored while crashed (0x10000), in spin-out state 7, or when already on that lane. Sets
     * 0x40000 only if liftY is not yet at the lane height; getState then eases liftY and calls
     * explode on landing.
     */
    public void setLane(int lane) {
        
        if (this.lane != lane && (state & 0x10000) == 0) {
            
            if (loopIndex != 7) {
                
                this.lane = lane;
                if ((this.lane == 1 && liftY < 24) || (this.lane == 0 && liftY != 4)) {
                    
                    state |= 0x40000;
                }
            }
        }
    }
    
    /**
     * On: boostLevel 64, speed 2048, and boostTimer 64 to ramp up in updateBoost, or 512 if
     * already at the peak. Off: clears the peak bit and the timer.
     */
    public void setBoost(boolean enable) {
        
        if (enable) {
            
            boostLevel = 64;
            speed = 2048;
            if ((state & 0x100) == 0) {
            
                boostTimer = 64;
            } else {
                boostTimer = 512;
            }
        } else {
        
            state &= ~0x100;
            boostTimer = 0;
        }
    }
    
    /**
     * Ignored when wrecked or already crashed or spun (0x90000). Sets crash, heading spin and
     * spin-out (0xb0000) and holds off chase's lane hops for 160 ticks via bumpCooldown. Speed
     * halves with a floor of 256 (2048 becomes 1024). stunTimer is 0 for the player, who must mash
     * it up to 100 in steer, and 48 for the opponent, counted down by endSpinOut.
     */
    public void crash() {
        if (loopIndex == 5) {
            return;
        }
        if ((state & 0x90000) == 0) 
        {
            state |= 0xb0000;
            bumpCooldown = 2 * 80;
            setBoost(false);
            
            // A crash during turn state 4 keeps the savedState that the turn already holds, so
            // recovery returns to the state before the turn.
            if (loopIndex != 4)
            {
                savedState = loopIndex;
            }
                
            speed >>= 1;
            if (speed < 256) 
                speed = 256;

            inputMask = 4;
            stunTimer = (actorIndex == 0) ? 0 : 48;
        }
    }
    
    /**
     * Spin-out in place: state 7, speed and boostLevel 0, a ring of 8 sparks at radius 30, and
     * lane 0. The opponent recovers after 32 ticks of endSpinOut; the player needs one press of
     * key bit 2 (inputMask) in steer.
     */
    public void markLoserState() {
        
        if (loopIndex == 5) {
            return;
        }
        
        if ((state & 0x90000) == 0) {
        
            state |= 0x80000;
            bumpCooldown = 2 * 80;
            setBoost(false);
            if (loopIndex != 4) {
                savedState = loopIndex;
            }
            
            // Spun out vehicles drop to lane 0 at once; liftY is set directly to skip the
            // lane-change animation.
            loopIndex = 7;
            stunTimer = 32;
            speed = 0;
            boostLevel = 0;
            inputMask = 2;
            emitSparks(worldX, worldY, 30, 8);
            lane = 0;
            liftY = 4;
        }
    }
    
    /**
     * On odd frames, in lane 0 or while wrecked, spawns effect 54 when moving on contact-2 tiles,
     * or effect 46 at speed 2816 and above with flags2 0x20. The effect is placed offset-12 pixels
     * behind the car along angle. Nothing spawns while drawMarker has set 0x20000000.
     */
    public void drawSmoke() {
        
       int anim = -1;
       
       if ((state & 0x20000000) != 0)
       {
           return;
       }
       
       if ( (GameLogic.frameCounter & 1) != 0 && (loopIndex == 5 || lane == 0) )
       {
           if ( (contactFlags & 2) != 0 && speed > 0 )
           {
               anim = 54;
           }
           else if ( (flags2 & 0x20) != 0 && speed >= 2816 )
           {
               anim = 46;
           }
       }
       
       if ( anim != -1)
       {
            GameLogic.spawnEffect(worldX - GameUtil.mulSin((GameLogic.vehicleData[dataIndex + 12]) << 8, angle) >> 8, worldY - GameUtil.mulCos((GameLogic.vehicleData[dataIndex + 12]) << 8, angle) >> 8, 1, anim, 0, 0, 0);
       }
    }
    
    public void emitSparks(int x, int y, int radius, int count) {
        
        int index;
        int i;
        
        // Spreads count sparks evenly around the circle, e.g. 8 sparks are 32 steps apart; count
        // of 0 throws ArithmeticException.
        i = 256/count;
        int step = i;

        if ( (state & 0x20000000) != 0 )
        {
            return;
        }
        
        index = 0;
        
        i = 0;
        while ( i < count )
        {
            // Each spark uses effect 54 on contact-2 tiles and 46 elsewhere.
            GameLogic.spawnEffect(x + GameUtil.mulSin(radius << 8, index) >> 8, y + GameUtil.mulCos(radius << 8, index) >> 8, 1, (contactFlags & 2) != 0 ? 54 : 46, 0, 0, 0);
            ++i;
            index += step;
        }
    }
    
    /**
     * Maps boostLevel 0..64 onto whole pixels up to offset 6: offset 6 of 1536 (6 px) and level 32
     * give 32 × 6 / 64 = 3, so speed 768. Boosting forces 2048.
     */
    public void setSpeed(int level) {
        
        if (boostTimer == 0) {
            
            speed = level * (GameLogic.vehicleData[dataIndex + 6] >> 8) / 64 << 8;
        } else {
            speed = 2048;
        }
    }
    
    /**
     * Applies a step with collision. It adds the wall kick, clamps each axis to 8 pixels and
     * sweeps the body quad to collect trigger tiles and the wall push. It then tests extra parts
     * by lane and timing, moves, and bounces off walls. contactFlags are reset each call, and zone
     * tiles can put the car into state 4 or 6.
     */
    public void move(final int[] v, final Vehicle rival) {
        
        int moveX = v[0];
        int moveY = v[1];
            
        if (kickTimer > 0) {

            // The kick from the last bounce scales with kickTimer, which drops 2 a tick: 6, 4, 2
            // gives three ticks, and 0x200 lasts as long.
            moveX += kickTimer * kickX;
            moveY += kickTimer * kickY;
            kickTimer -= 2;
            if (kickTimer <= 0) {
                
                kickTimer = 0;
                state &= ~0x200;
            }
        }

        if (Math.abs(moveX) > 2048) {
            moveX = (moveX > 0) ? 2048 : -2048;
        }
        
        if (Math.abs(moveY) > 2048) {
            moveY = (moveY > 0) ? 2048 : -2048;
        }

        GameLogic.scratch[0] = 0;
        GameLogic.scratch[1] = 0;

        int pixelX = worldX >> 8;
        int pixelTop = (worldY >> 8) - 4 - (speed >> 8);

        // scratch[2..9] receive the body's four current corners. Engine.sweep leaves the push in
        // scratch[0..1]; when bit 2 of its result is set, it also fills scratch[10..] with the
        // touched tile entries, ended by −1.
        int[] trackVerts = (int[])skeleton.vertices[0];

        for (int j = 0; j < 8; ++j) {
            GameLogic.scratch[2 + j] = trackVerts[j];
        }

        contactFlags = 0;

        int hits = Engine.sweep(0, 0, GameLogic.scratch, moveX, moveY, 12, actorIndex == 0);

        if ((hits & 2) != 0) {
        
            int n = 0;
            int entry;
            while ((entry = GameLogic.scratch[10 + n++]) != -1) {

                // Trigger tiles (0x6000 in the top three bits) carry 13 flag bits. Values under 32
                // name the HUD slot for the player. 2048 and 256 force lanes 0 and 1 for the
                // opponent and the auto-driven player and set contact bits. 32, 64 and 512 set
                // contact bits 2, 4 and 0x20. 128 sets contact bit 8 and state 0x8000000, calling
                // markCollided if the rival has not touched one yet.
                if ((Engine.tileData[entry] & 0xe000) == 24576) {

                    int triggerFlags = Engine.tileData[entry] & 0x1fff;

                    if (triggerFlags < 32 && actorIndex == 0) {
                        GameLogic.hitSlot = triggerFlags;
                        GameLogic.stateFlags |= 0x80000;
                    }

                    if ((triggerFlags & 2048) != 0) {

                        contactFlags |= 1;
                        if ( ( ((state & 0x800) != 0)) || ((state & 0x800) == 0 && actorIndex != 0)) {
                            setLane(0);
                        }
                    }

                    if ((triggerFlags & 256) != 0) {

                        contactFlags |= 0x10;
                        if ( (((state & 0x800) != 0)) || (((state & 0x800) == 0) && actorIndex != 0)) {
                            setLane(1);
                        }
                    }

                    if ((triggerFlags & 32) != 0) {
                        contactFlags |= 2;
                    }

                    if ((triggerFlags & 64) != 0) {
                        contactFlags |= 4;
                    }

                    if ((triggerFlags & 128) != 0) {

                        if ((rival.state & 0x8000000) == 0) {
                            markCollided(rival, false);
                        }

                        contactFlags |= 8;
                        state |= 0x8000000;
                    }

                    if ((triggerFlags & 512) != 0) {
                        contactFlags |= 0x20;
                    }
                }
            }

            if (loopIndex != 5 && hold > 0) {
                
                n = 0;
                while ((entry = GameLogic.scratch[10 + n++]) != -1) {

                    switch (Engine.tileData[entry] & 0xe000) {
                        
                        case 16384:
                            {

                                // Zone tiles (0x4000) are skipped after a zone was entered
                                // (0x100000) and, for the player, on tiles with bit 0x1000. In
                                // mode 2 the player also skips them until it has touched a 128
                                // trigger: with mode 2 the last clause reduces to actorIndex == 0
                                // && (state & 0x8000000) == 0.
                                if ((state & 0x100000) != 0 || actorIndex == 0 && (Engine.tileData[entry] & 0x1000) != 0
                                        || GameLogic.mode == 2 && (GameLogic.mode != 2 || (actorIndex != 0 || (state & 0x8000000) == 0) && actorIndex == 0)) {
                                    break;
                                }

                                short left = Engine.tileData[entry + 1];
                                short top = Engine.tileData[entry + 2];
                                short right = Engine.tileData[entry + 3];
                                short bottom = Engine.tileData[entry + 4];

                                // Entering a zone needs the car's centre pixel inside the tile's
                                // box, stored at entry+1..+4.
                                if ((worldX >> 8) >= left &&  (worldY >> 8) >= top &&  (worldX >> 8) <= right && (worldY >> 8) <= bottom) {

                                    // Mode 2 records which car reached a zone first: 0x200000 for
                                    // the player, 0x400000 for the opponent.
                                    if (GameLogic.mode == 2) {

                                        setBoost(false);
                                        if ((GameLogic.stateFlags & 0x600000) == 0) {
                                            if (actorIndex == 0) {
                                                GameLogic.stateFlags |= 0x200000;
                                            } else {
                                                GameLogic.stateFlags |= 0x400000;
                                            }
                                        }
                                    }

                                    state |= 0x100000;

                                    // Bits 9–10 choose the edge to run to, aiming at its midpoint:
                                    // 0 top (mode 0 keeps the current x), 1 right, 2 bottom, 3
                                    // left.
                                    switch ((Engine.tileData[entry]  >> 9) & 3) {

                                        case 0:
                                            if (GameLogic.mode != 0) {

                                                targetX = ((left + right) >> 1) << 8;
                                            } else {
                                                targetX = worldX;
                                            }

                                            targetY = top << 8;
                                            break;

                                        case 1:
                                            targetX = right << 8;
                                            targetY = ((top + bottom) >> 1) << 8;
                                            break;

                                        case 2:
                                            targetX = ((left + right) >> 1) << 8;
                                            targetY = bottom << 8;
                                            break;

                                        case 3:
                                            targetX = left << 8;
                                            targetY = ((top + bottom) >> 1) << 8;
                                            break;

                                        default:
                                            break;
                                    }

                                    targetAngle = GameUtil.angle(targetX - worldX, targetY - worldY);
                                    int turn = Math.abs(targetAngle - angle);

                                    if (turn >= 128) {
                                        turn = 256 - turn;
                                    }

                                    // Sharp turns over 48 go through state 4 and then state 6,
                                    // unless the boost is at its peak, in which case the car turns
                                    // at once.
                                    if (turn > 48 && (state & 0x100) == 0) {

                                        loopIndex = 4;
                                        savedState = 6;
                                        break;
                                    }

                                    angle = targetAngle;
                                    loopIndex = 6;
                                }
                                break;
                            }

                        default:
                            break;
                    }
                }
            }
        }

        if (Engine.partCount() > 0) {
            
            int pushX = GameLogic.scratch[0];
            int pushY = GameLogic.scratch[1];
            int hazardSolid;
            
            // Part 3 is solid only in part of the GameLogic.animFrame cycle: on lane 0 while the
            // cycle is below 5 or above 26, on lane 1 below 10 or above 26. An animFrame of 0
            // keeps it open and avoids a modulo by zero.
            if (GameLogic.animFrame == 0) {
                hazardSolid = 0;
            } else {
                int cycle = GameLogic.frameCounter % GameLogic.animFrame;
                
                if ((lane != 0 || cycle < 5) && (lane != 1 || cycle < 10) || cycle > 26) {
                    hazardSolid = 1;
                } else {
                    hazardSolid = 0;
                }
            }

            // Part 1 blocks only lane 1 and part 2 only lane 0. For each blocking part the larger
            // push per axis is kept, so a corner between two parts pushes out of both.
            for (int j = 1; j < Engine.partCount(); j++) {
                
                if ((j != 1 || lane == 1) && (j != 2 || lane == 0) && (j != 3 || hazardSolid != 0) && (Engine.sweep(0, j, GameLogic.scratch, moveX, moveY, 0, false) & 1) != 0) {
                    
                    if ((hits & 1) != 0) {

                        if (Math.abs(GameLogic.scratch[0]) > Math.abs(pushX))
                            pushX = GameLogic.scratch[0];
                        
                        if (Math.abs(GameLogic.scratch[1]) > Math.abs(pushY))
                            pushY = GameLogic.scratch[1];
                        
                    } else {
                        
                        hits |= 1;
                        pushX = GameLogic.scratch[0];
                        pushY = GameLogic.scratch[1];
                    }
                }
            }
            
            GameLogic.scratch[0] = pushX;
            GameLogic.scratch[1] = pushY;
        }

        // Pushes are in whole pixels, hence the shift into 8.8.
        worldX += moveX + (GameLogic.scratch[0] << 8);
        worldY += moveY + (GameLogic.scratch[1] << 8);

        // Bounce for flags2 0x10 cars. The car damages its own kind-2 and kind-3 segments by speed
        // in pixels, sparing the offset-13 slot unless 0x1000000 is set. It reflects the move
        // direction about the wall normal into kickX/Y, pushes 6 pixels out, and drops speed and
        // boost.
        if ((hits & 1) != 0 && (flags2 & 0x10) != 0 && hold > 0) {
            
            hitRival(rival, speed >> 8, true, 0, 0, selectSlots(6, (state & 0x1000000) == 0, false, true), false, false);
            state |= 0x200;
            int dx = moveX >> 8;
            int dy = moveY >> 8;
            int moveLength = GameUtil.sqrt(dx * dx + dy * dy);
            if (moveLength == 0) {
                moveLength = 1;
            }

            int dirX = (dx << 8) / moveLength;
            int dirY = (dy << 8) / moveLength;

            dx = GameLogic.scratch[0];
            dy = GameLogic.scratch[1];
            
            int pushLength = GameUtil.sqrt((dx * dx) + (dy * dy));
            
            dx = (dx << 8) / pushLength;
            dy = (dy << 8) / pushLength;

            int normalSq = dx * dx + dy * dy;
            if (normalSq == 0) {
                normalSq = 1;
            }

            // Reflection r = d − 2(d·n)n, with both unit vectors scaled by 256, so projection
            // stays in that scale.
            int projection = (2 * (dirX * dx + dirY * dy) << 8) / normalSq;

            kickX = -((((projection * dx) >> 8)) - dirX);
            kickY = -((((projection * dy) >> 8)) - dirY);
            
            worldX += 6 * dx;
            worldY += 6 * dy;
            // Kick lasts 5/4 of the speed in pixels, at most 6, e.g. speed 1024 gives 5.
            kickTimer = ((speed >> 8) * 5) >> 2;
            
            if (kickTimer > 6) {
                kickTimer = 6;
            }

            if (loopIndex != 5) {
                speed = 0;
            }
            
            boostLevel = 0;
            setBoost(false);
        }
        
        updateSprites();
    }
    
    /**
     * Ram check made from the player's side. It needs both cars on the same lane, drawn, holding
     * and not hopping, with overlapping quads. The player is pushed out by the skeleton's offset.
     * Then, unless collisionCooldown runs, each car with attack flag 1 deals the high half of its
     * offset 14 to the other's kind-2/3 segments outside slot 13, and a rival with flag 0x10 rams.
     */
    public void bumpRival(Vehicle rival) {
      
        if (hold > 0 && rival.hold > 0) {
        
            if (lane == rival.lane && (rival.state & 0x40000) == 0) {
            
                // (state & 0x40001) == 1 means drawn and not mid-hop.
                if ((state & 0x40001) == 1) {
                
                    if ((rival.state & 0x40001) == 1) {
                    
                        if (skeleton.collides(0, 0, 0, 0, rival.skeleton)) {
                        
                            worldX += skeleton.offsetX << 8;
                            worldY += skeleton.offsetY << 8;
                            updateSprites();

                            if (collisionCooldown == 0) {
                            
                                if ( (GameLogic.vehicleData[dataIndex + 27] & 1) != 0) {
                                
                                    int damage = GameLogic.vehicleData[dataIndex + 14] >> 16 & 0xffff;
                                    rival.hitRival(this, damage, true, 0, 0, rival.selectSlots(6, true, false, true), false, false);
                                }
                                
                                if ( ( GameLogic.vehicleData[rival.dataIndex + 27] & 1) != 0) {
                                
                                    int damage = GameLogic.vehicleData[rival.dataIndex + 14] >> 16 & 0xffff;
                                    hitRival(rival, damage, true, 0, 0, selectSlots(6, true, false, true), false, false);
                                }

                                if ( (GameLogic.vehicleData[rival.dataIndex + 27] & 0x10) != 0) 
                                {
                                    rival.ramRival();
                                }
                            }
                        }
                    }
                }
            }
        }
    }
    
    /**
     * Squared distance to the first wall along angle + aStepFixed, looking up to max(screenWidth,
     * screenHeight) pixels. With no hit the full reach squared is returned: a reach of 208 gives
     * 43264. The ray is passed to Engine.sweep as a quad whose corners repeat its start and end.
     */
    public int probeDistance(int aStepFixed) {
        
        int distance = 0;
        
        int rayAngle = angle + aStepFixed;
        
        int reach = Math.max(Engine.screenWidth, Engine.screenHeight);
        
        int rayX = GameUtil.mulSin(reach << 8, rayAngle);
        int rayY = GameUtil.mulCos(reach << 8, rayAngle);
        
        int endX = (worldX + rayX) >> 8;
        int endY = (worldY + rayY) >> 8;
        
        int startX = worldX >> 8;
        int startY = worldY >> 8;
        
        GameLogic.scratch[4] = startX;
        GameLogic.scratch[2] = startX;
        GameLogic.scratch[5] = startY;
        GameLogic.scratch[3] = startY;
        GameLogic.scratch[8] = endX;
        GameLogic.scratch[6] = endX;
        GameLogic.scratch[9] = endY;
        GameLogic.scratch[7] = endY;
        
        boolean hit = Engine.sweep(1, 0, GameLogic.scratch, 0, 0, 0, false) != 0;
        
        if (hit) {
            
            endX = GameLogic.scratch[0] - startX;
            endY = GameLogic.scratch[1] - startY;
            distance = endX * endX + endY * endY;
        } else {
            distance = (reach * reach);
        }
        
        return distance;
    }
    
    /**
     * Bit mask of segment indices whose kind k has bit k − 1 set in aMask, so 6 picks kinds 2 and
     * 3 and ~0 picks every kind. The options drop the offset-13 segment, segments not yet marked
     * in hitSlots, and segments with no health left. Kind 0 segments are never picked.
     */
    public int selectSlots(int aMask, boolean aCheckSlot, boolean aCheckPos, boolean aCheckLoaded) {
        
        int mask = 0;
        
        for (int i = 0; i < segmentCount; ++i) {
            
            int kind = (GameLogic.vehicleData[dataIndex + 19 + i] >> 0) & 0xff;
            
            if (kind != 0 && (aMask & (1 << (kind - 1))) != 0) {
                
                if (!aCheckSlot || GameLogic.vehicleData[dataIndex + 13] != i) {
                    
                    if (!aCheckPos || (hitSlots & (1 << i)) != 0) {
                        
                        if (!aCheckLoaded || segmentState[(i * 6) + 4] != 0) {
                            
                            mask |= 1 << i;
                        }
                    }
                }
            }
        }
        
        return mask;        
    }
    
    /**
     * A segment is destroyed. If it was still present, a chunk flies from the hit point in the
     * direction byte (0 toward −y, 1 toward +x, 2 toward +y, 3 toward −x) and an effect marks the
     * spot. The segment then leaves slotMask and its kind counter falls.
     */
    public void activateSlot(int aSlot, int aX, int aY) {
        
        if ( (slotMask & (1 << aSlot)) != 0)
        {
            debrisX = worldX - (liftX << 8) + (aX << 8);
            debrisY = worldY - (liftY << 8) - speed + (aY << 8);
            int direction = GameLogic.vehicleData[dataIndex + 19 + aSlot] >> 24 & 0xff;
            debrisDY = 0;
            debrisDX = 0;
            if (direction == 0) {
                
                debrisDY = -256;
            } else if (direction == 2) {
                
                debrisDY = 256;
            } else if (direction == 3) {
                
                debrisDX = -256;
            } else if (direction == 1) {
                
                debrisDX = 256;
            }
            
            debrisSpeed = 1792;
            
            GameLogic.spawnEffect(aX, aY, 1, 0, 0, 1, actorIndex);
        }
        
        slotMask &= ~(1 << aSlot);
        
        int kind = GameLogic.vehicleData[dataIndex + 19 + aSlot] >> 0 & 0xff;
        
        segmentState[36 + kind]--;

        // Player losses: when the last kind-2 segment goes, 0x1000000 is set and every surviving
        // segment drops to 1 health; losing a kind-1 segment raises event 11. The first loss of
        // any kind also sets stateFlags 0x100000 and calls GameLogic.setLoadId(4, 2).
        if (actorIndex == 0) {
            
            if (kind == 2) {
                
                if (segmentState[38] <= 0) {
                    
                    state |= 0x1000000;
                    int i = 0;
                    while (i < segmentCount) {
                        
                        if (segmentState[(i * 6) + 4] > 0) {
                            segmentState[(i * 6) + 4] = 1;
                        }
                        ++i;
                    }
                }
            } else if (kind == 1) {
                
                GameLogic.triggerEvent(11);
            }
            
            if ((GameLogic.stateFlags & 0x100000) == 0) {
            
                GameLogic.stateFlags |= 0x100000;
                GameLogic.setLoadId(4, 2);
            }
        }
    }
    
    /**
     * Damages this vehicle's segments in aSlotMask and passes rival on to explodeAt. Health is
     * clamped at 0, or floored at 1 with adjust. At or below 76/256 of the maximum (29 of 100),
     * the segment is marked in hitSlots. activateSlot removes a destroyed segment, and losing the
     * last kind-3 segment wrecks the car and stops the loop. A surviving hit sets an 8-tick
     * collisionCooldown and, once per call unless zeroSpeed, a shake. Unless zeroSpeed, speed also
     * falls 256.
     */
    public void hitRival(Vehicle rival, int damage, boolean aCheckOnly, int posX, int posY, int aSlotMask, boolean zeroSpeed, boolean adjust) {
        
        boolean shaken = false;
        int hitX;
        int hitY;
        
        // With aCheckOnly false, posX/posY are world pixels turned into offsets from the drawn
        // body; otherwise they are used as given.
        if(!aCheckOnly)
        {
            hitX = posX - ((worldX >> 8) - liftX);
            hitY = posY - ((worldY >> 8) - liftY - (speed >> 8));                
        }
        else
        {
            hitX = posX;
            hitY = posY;
        }
        
        for (int i = 0, j = 0; i < segmentCount; ++i, j += 6) {
            
            if ( (aSlotMask & (1 << i)) != 0 ) 
            {
                int maxHealth = GameLogic.vehicleData[dataIndex + 19 + i] >> 8 & 0xffff;
                int health = segmentState[j + 4];
                // Destroyed segments (health 0) take no further damage.
                if ( health != 0 )
                {
                    health -= damage;
                    if (health < 0)
                    {
                        health = 0;
                    }
                    
                    if ((adjust) && (health == 0))
                    {
                        health = 1;
                    }
                    
                    segmentState[j + 4] = health;

                    if ( (health << 8) < maxHealth * 76 && (hitSlots & (1 << i)) == 0 ) 
                    {
                        hitSlots |= (1 << i);
                    }
                    
                    if ( segmentState[j + 4] == 0)
                    {
                        activateSlot(i, hitX, hitY);
                        if (segmentState[39] <= 0)
                        {
                            explodeAt(rival);
                            break;
                        }
                    } 
                    else 
                    {
                        collisionCooldown = 8;
                        turnCounter = 0;
                        if (!zeroSpeed && !shaken) 
                        {
                            shaken = true;
                            if (actorIndex == 0) 
                            {
                                GameLogic.shakeTime = 8;
                            }
                            
                            shakeTimer = 8;
                            if ( (state & 0x10000000) == 0)
                            {
                                GameLogic.spawnEffect(hitX, hitY, 1, 35, 0, 1 , actorIndex);
                            }
                        }
                    }
                }
            }
        }
        
        if (!zeroSpeed) {
          
            speed -= 256;
    
            if (speed < 0) 
            {
                speed = 0;
            }
        }
    }
    
    /**
     * Re-snaps the manually driven player to the nearest node within 20 of the current one and
     * uses that node's position as the next target. Skipped inside a zone.
     */
    public void clampToRoad() {
        
        if ((state & 0x100000) != 0) return;
        
        GameLogic.scratch[0] = height;
        GameLogic.scratch[1] = worldX >> 8;
        GameLogic.scratch[2] = worldY >> 8;
        GameLogic.scratch[3] = height - 20;
        GameLogic.scratch[4] = height + 20;

        Engine.snapToTrack(surface, GameLogic.scratch, true);
        height = GameLogic.scratch[0];
        targetX = GameLogic.scratch[1] << 8;
        targetY = GameLogic.scratch[2] << 8;
    }
    
    /**
     * After a spin-out, looks up to 8 nodes ahead for the farthest one reachable through a
     * straight 40-pixel-wide corridor. It stops at a node over 500 pixels away (250000 = 500²), or
     * when either side line, 20 pixels out (5120 = 20 << 8), hits a wall. The car then turns in
     * state 4 toward the last clear point and resumes state 3; height becomes lastNode + 1.
     */
    public void findGroundHeight() {
        
        // Offsets from the ground point to the drawn position, lifted by liftY and speed.
        int lift = (-liftY << 8) - speed;

        int fromX = worldX;
        int fromY = worldY + lift;

        int node = height;
        int lastNode = node;

        for (int i = 0; i < 8; ++i)
        {
            GameLogic.scratch[0] = node;
            Engine.stepOnTrack(surface, GameLogic.scratch, 1, false);

            int nextNode = GameLogic.scratch[0];
            int nodeX = GameLogic.scratch[1] << 8;
            int nodeY = (GameLogic.scratch[2] << 8) + lift;
            int dx = (nodeX - fromX) >> 8;
            int dy = (nodeY - fromY) >> 8;
            if (dx * dx + dy * dy > 250000) break;

            int pathAngle = GameUtil.angle(dx << 8, dy << 8);
            int sideX = GameUtil.mulSin(5120L, pathAngle + 0x40);
            int sideY = GameUtil.mulCos(5120L, pathAngle + 0x40);

            GameLogic.scratch[2] = GameLogic.scratch[4] = (fromX + sideX) >> 8;
            GameLogic.scratch[3] = GameLogic.scratch[5] = (fromY + sideY) >> 8;
            GameLogic.scratch[6] = GameLogic.scratch[8] = (nodeX + sideX) >> 8;
            GameLogic.scratch[7] = GameLogic.scratch[9] = (nodeY + sideY) >> 8;
            
            if (Engine.sweep(1, 0, GameLogic.scratch, 0, 0, 0, false) != 0) break;

            GameLogic.scratch[2] = GameLogic.scratch[4] = (fromX - sideX) >> 8;
            GameLogic.scratch[3] = GameLogic.scratch[5] = (fromY - sideY) >> 8;
            GameLogic.scratch[6] = GameLogic.scratch[8] = (nodeX - sideX) >> 8;
            GameLogic.scratch[7] = GameLogic.scratch[9] = (nodeY - sideY) >> 8;
            
            if (Engine.sweep(1, 0, GameLogic.scratch, 0, 0, 0, false) != 0) break;

            targetX = nodeX;
            targetY = nodeY - lift;
            lastNode = node;
            node = nextNode;
        }

        this.height = lastNode + 1;
        targetAngle = GameUtil.angle(((targetX - worldX) >> 8) * 1024, ((targetY - worldY) >> 8) * 1024);
        loopIndex = 4;
        savedState = 3;
    }
    
    /**
     * Signed squared distance to the rival; the sign flips when behind is set. With aHeight and
     * nodes at most 1 apart, it is the straight-line square, and behind comes from the dot product
     * of the offset with the track step at ownNode. Farther apart, each end is nudged a node
     * according to which side of its node the car lies on, and the result sums the squared gaps to
     * those nodes plus Engine.pathDistance between them. Without aHeight, behind means the rival
     * lies against the heading.
     */
    public int distanceTo(Vehicle rival, boolean aHeight) {
        
        int distance = 0;
        boolean behind = false;
        
        int ownX = worldX >> 8;
        int ownY = worldY >> 8;
        int ownNode = height;

        int rivalX = rival.worldX >> 8;
        int rivalY = rival.worldY >> 8;
        int rivalNode = rival.height;

        if (aHeight) {
        
            if (Math.abs(ownNode - rivalNode) <= 1) {
            
                int dx = rivalX - ownX;
                int dy = rivalY - ownY;
                
                distance = dx * dx + dy * dy;
                GameLogic.scratch[0] = ownNode;
                Engine.stepOnTrack(surface, GameLogic.scratch, 1, false);
                int nodeX = GameLogic.scratch[1];
                int nodeY = GameLogic.scratch[2];
                Engine.stepOnTrack(surface, GameLogic.scratch, 0, false);
                behind = dx * (nodeX - GameLogic.scratch[1]) + dy * (nodeY - GameLogic.scratch[2]) > 0;
            } else {
            
                // Swaps so ownNode is always the lower node; the result is then negated because this
                // vehicle is ahead.
                if (ownNode > rivalNode) {

                    behind = true;
                    int swap = rivalX;
                    rivalX = ownX;
                    ownX = swap;
                    
                    swap = rivalY;
                    rivalY = ownY;
                    ownY = swap;
                    
                    swap = rivalNode;
                    rivalNode = ownNode;
                    ownNode = swap;
                }
                
                GameLogic.scratch[0] = ownNode;
                Engine.stepOnTrack(surface, GameLogic.scratch, -1, false);
                int stepX, stepY;

                stepX = GameLogic.scratch[1];
                stepY = GameLogic.scratch[2];
                Engine.stepOnTrack(surface, GameLogic.scratch, 0, false);
                if ((stepX - GameLogic.scratch[1]) * (stepX - ownX) + (stepY - GameLogic.scratch[2]) * (stepY - ownY) < 0) {
                    ++ownNode;
                }
                
                GameLogic.scratch[0] = rivalNode;
                Engine.stepOnTrack(surface, GameLogic.scratch, 1, false);
                stepX = GameLogic.scratch[1];
                stepY = GameLogic.scratch[2];
                Engine.stepOnTrack(surface, GameLogic.scratch, 0, false);
                if ((stepX - GameLogic.scratch[1]) * (stepX - rivalX) + (stepY - GameLogic.scratch[2]) * (stepY - rivalY) < 0 && --rivalNode < 0) {
                    rivalNode = 0;
                }
                
                int fromX = ownX;
                int fromY = ownY;
                
                GameLogic.scratch[0] = ownNode;
                Engine.stepOnTrack(surface, GameLogic.scratch, 0, false);

                int gapX = fromX - GameLogic.scratch[1];
                int gapY = fromY - GameLogic.scratch[2];
                int ownGap = gapX * gapX + gapY * gapY;
                fromX = rivalX;
                fromY = rivalY;
                GameLogic.scratch[0] = rivalNode;
                Engine.stepOnTrack(surface, GameLogic.scratch, 0, false);
                gapX = fromX - GameLogic.scratch[1];
                gapY = fromY - GameLogic.scratch[2];
                distance = ownGap + (gapX * gapX + gapY * gapY);
            
                if (Math.abs(ownNode - rivalNode) > 0) {
                    distance += Engine.pathDistance(surface, ownNode, rivalNode);
                }
                
            }

        } else {
        
            int dx = rivalX - ownX;
            int dy = rivalY - ownY;
            distance = dx * dx + dy * dy;
            
            behind = dx * GameUtil.mulSin(256L, angle) + dy * GameUtil.mulCos(256L, angle) < 0;
        }
        
        if (behind)
        {
            distance = -distance;
        }
        return distance;
    }
    
    /**
     * Gives this car the 0x40 attach flag and takes it from the rival, then sets stateFlags 0x800,
     * plus 0x400 when this car is the opponent. With aRemote it also freezes the rival in state 2.
     */
    public void markCollided(Vehicle rival, boolean aRemote) {
        
        flags2 |= 0x40;
        rival.flags2 &= ~0x40;
        GameLogic.stateFlags |= 0x800;
        
        if (actorIndex != 0)
        {
            GameLogic.stateFlags |= 0x400;
        }
        
        if (aRemote)
        {
            rival.loopIndex = 2;
        }
    }
    
    /**
     * Wrecks this car once. hold 0 turns off the periodic drain, wall bounces, bumps, landing
     * contests, AI actions and firing, all of which test hold. State 5 hands the car to
     * updateWreck, lane 0 lets liftY settle to 4, and hitSlots ~0 marks every segment damaged.
     */
    public void explodeAt(Vehicle rival) {
     
        if (loopIndex == 5) {
            return;
        }
        
        hold = 0;
        loopIndex = 5;
        stunTimer = 32;
        markCollided(rival, true);
        lane = 0;
        hitSlots = ~0;
    }
    
    /**
     * Two phases. In the first, once liftY has settled at 4, the segment quads switch to 8.8
     * coordinates, maxSpeed becomes the fly speed 1792 and recoilCounter the spin rate 256. The
     * stateFlags outcome bit is then raised and 0x4000000 starts phase two; until that point smoke
     * rises every other frame. In phase two the pieces fly outward at even angles, sliding off
     * walls and slowing 32 a tick, 56 ticks from 1792.
     */
    public void updateWreck() {
        
        if ((state & 0x4000000) == 0) {
            
            if (this.liftY == 4) {
                
                recoilCounter = 256;
                maxSpeed = 1792;
                kickY = 0;
                kickX = 0;
                
                for (int i = 0; i < segmentCount; ++i) {
                    
                    int[] quad = (int[])skeleton.vertices[1 + i];

                    for (int k = 0; k < 8; k += 2) {
                        
                        quad[k] <<= 8;
                        quad[k + 1] <<= 8;
                    }
                }
                
                if (actorIndex != 0) {
                    
                    GameLogic.stateFlags |= 0x200000;
                    GameLogic.triggerEvent(12);
                } else {
                    
                    GameLogic.stateFlags |= 0x400000;
                }
                
                state |= 0x4000000;
            }
            
            if ((GameLogic.frameCounter & 1) == 0) {
                
                GameLogic.spawnEffect(worldX >> 8, ((worldY - speed) >> 8) - liftY, 1, 0, 0, 0, 0);
            }
        } else {
            
            GameLogic.scratch[0] = 0;
            GameLogic.scratch[1] = 0;
            
            // Pieces are spread evenly, starting half a spread from zero: 4 segments go at 32, 96,
            // 160 and 224. segmentCount must be nonzero.
            int spread = 256/segmentCount;
            int direction = spread >> 1;
            
            for ( int i = 0; i < segmentCount; ++i ) 
            {
                int dx = GameUtil.mulSin(maxSpeed, direction);
                int dy = GameUtil.mulCos(maxSpeed, direction);
                
                int[] quad = (int[])skeleton.vertices[1 + i];
                
                for ( int k = 0; k < 8; k += 2 ) 
                {
                    // Quad corners are in 8.8 now, so the sweep gets them in pixels and returns
                    // the push in pixels.
                    GameLogic.scratch[2 + k] = quad[k] >> 8;
                    GameLogic.scratch[3 + k] = quad[k + 1] >> 8;
                }
                
                if ( (Engine.sweep(0, 0, GameLogic.scratch, dx, dy, 0, false) & 1) != 0 ) 
                {
                    dx += (GameLogic.scratch[0] << 8);
                    dy += (GameLogic.scratch[1] << 8);
                }
                
                for ( int k = 0; k < 8; k += 2 ) 
                {
                    quad[k] += dx;
                    quad[k + 1] += dy;
                }
                
                direction = direction + spread & 0xff;
            }
            
            if ( maxSpeed > 0 ) 
            {
                // tickCounter accumulates the spin rate, which drops 3 a tick; drawWreck uses bits
                // 8–11 as the rotation frame.
                tickCounter += recoilCounter;
                
                maxSpeed -= 32;
                if ( maxSpeed < 0 )
                {
                    maxSpeed = 0;
                }
             
                recoilCounter -= 3;
                if (recoilCounter < 0) {
                    recoilCounter = 0;
                }
            }
        }
    }
    
    /**
     * Fires at the rival's segments whose kind bit is in mask, with −1 meaning all. It needs a
     * surviving kind-1 segment here and a drawn, holding rival. For each kind one of the rival's
     * segments is picked at random, and its quad centre is the aim point. Depending on attack
     * flags (offset 27), it checks line of sight for a beam (0x106), launches a homing projectile
     * (8) or spawns rings (0x20). A clear beam deals the low half of offset 14 to that segment.
     */
    public void fireWeapon(int mask) {
        
        int blockX = 0;
        int blockY = 0;
        int fired = 0;
        Vehicle rival = actorIndex == 0 ? (Vehicle) GameLogic.actors[1] : (Vehicle) GameLogic.actors[0];
        int attackFlags = GameLogic.vehicleData[dataIndex + 27];
        
        if (hold == 0) {
            return;
        }
        
        if ((rival.state & 1) != 0 && rival.hold != 0) {
            
            if (segmentState[37] <= 0) {
                return;
            }
            
            // Per kind, rival.segmentState[40 + kind] gets an ordinal from Engine.randomInRange(1,
            // count), or −1 when no segment of that kind remains. Each matching segment counts it
            // down, and the one reaching 0 is the target: with three kind-2 segments and pick 2,
            // the second kind-2 segment is chosen.
            int pickBase = 40;
            for (int i = 0; i < 4; i++) {
                if (rival.segmentState[36 + i] == 0) {
                    rival.segmentState[pickBase + i] = -1;
                } else {
                    rival.segmentState[pickBase + i] = Engine.randomInRange(1, rival.segmentState[36 + i]);
                }
            }
            
            for (int i = 0; i < rival.segmentCount; i++) {
                
                int kind = GameLogic.vehicleData[rival.dataIndex + 19 + i] >> 0 & 0xff;
                
                if (kind != 0 && (mask & 1 << kind - 1) != 0 && rival.segmentState[pickBase + kind] != -1) {
                    
                    rival.segmentState[pickBase + kind]--;
                    
                    if (rival.segmentState[pickBase + kind] <= 0) {
                        
                        rival.segmentState[pickBase + kind] = -1;
                        fired |= 1;
                        int fromX = worldX >> 8;
                        int fromY = worldY >> 8;
                        int[] verts = (int[]) rival.skeleton.vertices[1 + i];
                        int sumY = 0;
                        int sumX = 0;
                        for (int k = 0; k < 8; k += 2) {
                            sumX += verts[k];
                            sumY += verts[k + 1];
                        }
                        // The centre is the sum of the four corners divided by 4.
                        int pieceX = sumX >> 2;
                        int pieceY = sumY >> 2;
                        
                        if ((attackFlags & 0x106) != 0) {
                            
                            GameLogic.scratch[4] = fromX;
                            GameLogic.scratch[2] = fromX;
                            GameLogic.scratch[5] = fromY;
                            GameLogic.scratch[3] = fromY;
                            GameLogic.scratch[8] = pieceX;
                            GameLogic.scratch[6] = pieceX;
                            GameLogic.scratch[9] = pieceY;
                            GameLogic.scratch[7] = pieceY;
                            
                            // Line of sight from this car's centre: a clear path marks the hit
                            // (fired bit 2) and the beam end, while a blocked path keeps the block
                            // point for the beam.
                            if (Engine.sweep(1, 0, GameLogic.scratch, 0, 0, 0, false) == 0) {
                                fired |= 2;
                                targetCellX = pieceX;
                                targetCellY = pieceY;
                            } else {
                                blockX = GameLogic.scratch[0];
                                blockY = GameLogic.scratch[1];
                            }
                        }
                        
                        if ((attackFlags & 8) != 0) {
                            launchProjectile(1);
                        }
                        
                        if ((attackFlags & 0x20) != 0) {
                            spawnDebris();
                        }
                        
                        if ((fired & 2) != 0) {
                            
                            rival.hitRival(this, GameLogic.vehicleData[dataIndex + 14] >> 0 & 0xffff, false, pieceX, pieceY, 1 << i, false, false);
                            if (rival.loopIndex == 5) {
                                break;
                            }
                        }
                    }
                }
            }
            
            // After a shot the fire animation from offset 2 plays unless it is −1. For beams,
            // 0x4000 makes drawOverlay draw the beam, with hitTimer 6 and flashTimer 4. A blocked
            // beam ends at the wall; a clear one spawns an effect and, with flag 0x100, crashes
            // the rival.
            if (fired != 0) {
                
                int anim = GameLogic.vehicleData[dataIndex + 2];
                if (anim != -1) {
                    selectAnimation(anim);
                }
                
                if ((attackFlags & 0x106) != 0) {
                    
                    state |= 0x4000;
                    hitTimer = 6;
                    flashTimer = 4;
                    
                    if ((fired & 2) == 0) {
                        targetCellX = blockX;
                        targetCellY = blockY;
                    } else {
                        GameLogic.spawnEffect(targetCellX, targetCellY, 1, 0, 0, 0, 0);
                        if ((attackFlags & 0x100) != 0) {
                            rival.crash();
                        }
                    }
                }
            }
        }
    }
    
    /**
     * Claims the entity at slot: its kind bits (4–8) become 5. Its tile box, found as bits 25–31 ×
     * 5 into Engine.tileData, gives the beam target centre. Beam cars get the beam effect, and
     * hitCount rises; handleCollision compares it between the cars.
     */
    public void collectItem(int slot) {
        
        GameLogic.entityFlags[slot] &= ~0x1f0;
        GameLogic.entityFlags[slot] |= 0x50;
        int entry = (GameLogic.entityFlags[slot] >> 25 & 0x7f) * 5;
        targetCellX = Engine.tileData[entry + 1] + Engine.tileData[entry + 3] >> 1;
        targetCellY = Engine.tileData[entry + 2] + Engine.tileData[entry + 4] >> 1;
        state |= 0x400000;
        
        if ((GameLogic.vehicleData[dataIndex + 27] & 0x106) != 0) {
            flashTimer = 4;
            state |= 0x4000;
            hitTimer = 6;
        }
        
        hitCount++;
        GameLogic.spawnEffect(targetCellX, targetCellY, 1, 0, 0, 0, 0);
    }
    
    /**
     * Crashes the other car, sets this car's collisionCooldown to 8 and sets stateFlags 0x800000
     * and 0x1000000. steer clears 0x1000000 when the player recovers.
     */
    public void ramRival() {
        
        Vehicle rival = actorIndex == 0 ? (Vehicle) GameLogic.actors[1] : (Vehicle) GameLogic.actors[0];
        GameLogic.hudColor = 0xFF0000;
        collisionCooldown = 8;
        GameLogic.stateFlags |= 0x1800000;
        rival.crash();
    }
    
    /**
     * Starts five rings at this car's drawn centre with radius 8 and growth of 12, 10, 8, 6 and 4
     * a tick. They reuse the first five debris records, so projectiles in flight are overwritten,
     * and 0x800000 switches updateSparks and drawSparks to rings.
     */
    public void spawnDebris() {
        
        GameLogic.hudColor = 0xFFFFFF;

        GameLogic.stateFlags |= 0x800000;
        state |= 0x800000;

        int centerX = worldX >> 8;
        int centerY = ((worldY - speed) >> 8) - liftY;

        int growth = 12;

        for (int rec = 0; rec < 5 << 3; rec += 8) {
        
            debris[rec + 0] = (short)centerX;
            debris[rec + 1] = (short)centerY;
            debris[rec + 2] = 8;
            debris[rec + 4] = 1;
            debris[rec + 3] = (short)growth;
            growth -= 2;
        }
    }
    
    /**
     * Grows each ring and retires it past 120 pixels: with growth 12 the radius runs 20, 32, …,
     * 116, and 128 ends it on the tenth tick. The first ring whose radius covers the rival's
     * centre crashes the rival, at most once a tick. This happens only while the rival is on lane
     * 0 and this car is not crashed. 0x800000 is cleared once no ring remains.
     */
    public void updateDebris() {
        
        Vehicle rival = (Vehicle) GameLogic.actors[actorIndex == 0 ? 1 : 0];
        boolean canHit = (state & 0x10000) == 0 && rival.lane == 0;
        int rivalX = rival.worldX >> 8;
        int rivalY = rival.worldY >> 8;
        int active = 0;
        
        for (int i = 0; i < 40; i += 8) {
            
            if (debris[i + 4] != 0) {
                
                debris[i + 2] += debris[i + 3];
                if (debris[i + 2] > 120) {
                    debris[i + 4] = 0;
                } else {
                    active++;
                    if (canHit) {
                        int dx = debris[i + 0] - rivalX;
                        int dy = debris[i + 1] - rivalY;
                        if (dx * dx + dy * dy <= debris[i + 2] * debris[i + 2]) {
                            rival.crash();
                            canHit = false;
                        }
                    }
                }
            }
        }
        
        if (active == 0) {
            state &= ~0x800000;
        }
    }

    /**
     * Ring n is drawn as 5 − n concentric circles, each one pixel smaller than the last, coloured
     * between 0xffffff and 0xffff00.
     */
    public void drawDebris(Graphics g) {
        
        int rec = 0;
        int ring = 0;

        while (rec < 5 << 3) {
        
            if (debris[rec + 4] != 0) {
            
                int radius = debris[rec + 2];
                int x = Engine.offsetX + Engine.toScreenX(0, debris[rec + 0]);
                int y = Engine.offsetY + Engine.toScreenY(0, debris[rec + 1]);
                
                for (int i = 0; i < 5 - ring; ++i) {
                
                    g.setColor(Engine.lerpColor(0xffffff, 0xffff00, i << 8));
                    g.drawArc(x - radius, y - radius, radius << 1, radius << 1, 0, 360);
                    --radius;
                }
            }
            rec += 8;
            ++ring;
        }
    }
    
    /**
     * Writes the next of five 8-short records, wrapping to the first. Kind 1 homes along track 0:
     * slots 2–3 hold its waypoint, 6 its heading from Engine.heightAt(0, height), 7 its node, and
     * it lives 50 ticks. Other kinds fly straight along angle, with direction × 256 in slots 2–3,
     * for 10 ticks.
     */
    public void launchProjectile(int kind) {
        
        if (debrisIndex >= debris.length) {
            debrisIndex = 0;
        }
        
        int startX = worldX >> 8;
        int startY = worldY - (liftY << 8) - speed >> 8;
        debris[debrisIndex + 5] = (short) kind;
        debris[debrisIndex + 0] = (short) startX;
        debris[debrisIndex + 1] = (short) startY;
        
        if (kind == 1) {
            debris[debrisIndex + 2] = (short) startX;
            debris[debrisIndex + 3] = (short) startY;
            debris[debrisIndex + 4] = 50;
            debris[debrisIndex + 6] = (short) Engine.heightAt(0, height);
            debris[debrisIndex + 7] = (short) height;
            effectCount++;
        } else {
            debris[debrisIndex + 2] = (short) GameUtil.mulSin(256L, angle);
            debris[debrisIndex + 3] = (short) GameUtil.mulCos(256L, angle);
            debris[debrisIndex + 4] = 10;
        }
        
        debrisIndex += 8;
        debrisCount++;
    }
    
    /**
     * Advances up to debrisCount live projectiles. Homing ones move 9 pixels a tick along their
     * heading; when the next step stops closing on the waypoint, they take the next node of track
     * 0 and re-aim. Straight ones move direction × 30 / 256 pixels. Two corners of the swept box
     * are tested against the other car's surviving segments, and a hit deals the low half of
     * offset 14 and ends the projectile.
     */
    public void updateSparks() {
        
        if ((state & 0x800000) != 0) {

            updateDebris();
            return;
        }

        if (debrisCount == 0) {
            return;
        }
        
        int seen = 0;
        
        for (int rec = 0; seen < debrisCount && rec < debris.length; rec += 8) {

            int life = debris[rec + 4];
        
            if (life != 0) {

                if (--life <= 0) {
                    --debrisCount;
                }
                
                short startX;
                short startY;
                int dx;
                int dy;
                 
                if (debris[rec + 5] == 1) {

                    // A homing shot that expires clears the beam bit and restores the default
                    // animation from offset 1.
                    if (life <= 0) {

                        --effectCount;
                        state &= ~0x4000;
                        selectAnimation(GameLogic.vehicleData[this.dataIndex + 1]);
                    }

                    int sinA = GameUtil.mulSin(9 * 256, debris[rec + 6]);
                    int cosA = GameUtil.mulCos(9 * 256, debris[rec + 6]);

                    int toTargetX = debris[rec + 2] - debris[rec + 0];
                    int toTargetY = debris[rec + 3] - debris[rec + 1];

                    int afterStepX = (debris[rec + 2] << 8) - ((debris[rec + 0] << 8) + sinA) >> 8;
                    int afterStepY = (debris[rec + 3] << 8) - ((debris[rec + 1] << 8) + cosA) >> 8;

                    if (toTargetX * toTargetX + toTargetY * toTargetY - (afterStepX * afterStepX + afterStepY * afterStepY) <= 0) {

                        GameLogic.scratch[0] = debris[rec + 7];

                        Engine.stepOnTrack(0, GameLogic.scratch, 1, false);
                        debris[rec + 7] = (short)GameLogic.scratch[0];
                        debris[rec + 2] = (short)GameLogic.scratch[1];
                        debris[rec + 3] = (short)GameLogic.scratch[2];

                        toTargetX = debris[rec + 2] - debris[rec + 0];
                        toTargetY = debris[rec + 3] - debris[rec + 1];
                        debris[rec + 6] = (short)GameUtil.angle(toTargetX * 1024, toTargetY * 1024);

                        sinA = GameUtil.mulSin(9 * 256, debris[rec + 6]);
                        cosA = GameUtil.mulCos(9 * 256, debris[rec + 6]);
                    }

                    startX = debris[rec + 0];
                    startY = debris[rec + 1];

                    debris[rec + 0] = (short)((startX << 8) + sinA >> 8);
                    debris[rec + 1] = (short)((startY << 8) + cosA >> 8);

                    dx = sinA >> 8;
                    dy = cosA >> 8;
                } else {

                    startX = debris[rec + 0];
                    startY = debris[rec + 1];

                    dx = debris[rec + 2] * 30 >> 8;
                    dy = debris[rec + 3] * 30 >> 8;

                    debris[rec + 0] = (short)(startX + dx);
                    debris[rec + 1] = (short)(startY + dy);
                }

                int boxLeft;
                int boxRight;
                int boxTop;
                int boxBottom;

                if (dx > 0) {
                    boxLeft = startX;
                    boxRight = startX + dx;
                } else {
                    boxLeft = startX + dx;
                    boxRight = startX;
                }

                if (dy > 0) {
                    boxTop = startY;
                    boxBottom = startY + dy;
                } else {
                    boxTop = startY + dy;
                    boxBottom = startY;
                }

                for (int j = 0; j < GameLogic.actors.length; ++j) {

                    Vehicle other = (Vehicle)GameLogic.actors[j];
                    if (other != this) {

                        int segment = other.skeleton.findContaining(1, -1, boxLeft, boxTop, other.slotMask);

                        if (segment == -1) {
                            segment = other.skeleton.findContaining(1, -1, boxRight, boxBottom, other.slotMask);
                        }

                        if (segment != -1) {
                            
                            // findContaining's result is passed straight on as the slot mask.
                            other.hitRival(this, GameLogic.vehicleData[this.dataIndex + 14] >> 0 & 0xffff, false, boxRight, boxBottom, segment, false, false);
                            // A hit ends the projectile; one whose lifetime ran out this tick is
                            // already counted off.
                            if (life > 0) {
                                --debrisCount;
                            }
                            if (debris[rec + 5] == 1) {

                                if (life > 0) {
                                    --effectCount;
                                }
                                GameLogic.spawnEffect(startX, startY, 1, 0, 0, 0, 0);
                            }
                            life = 0;
                        }
                    }
                }

                debris[rec + 4] = (short)life;
                ++seen;
            }
        }
    }

    /**
     * Draws the player's gauge and both damage panels. While spun out, the 23-pixel bar shows
     * stunTimer out of 100. Otherwise it shows boostLevel out of 64 (32 gives 11), with the boost
     * timer in red over it, blinking at the 512 peak. The trigger icon from move shows for one
     * frame per trigger, because the flag is cleared here.
     */
    public void drawHud(Graphics g) {

        Vehicle rival = (Vehicle)GameLogic.actors[1];

        byte[] hudAnims = (byte[]) Engine.resourceObjects[GameLogic.resourceHandles[0]];

        g.setColor(0);
        g.fillRect(Engine.offsetX + 6 - 1, Engine.offsetY + 2 - 1, 29, 7);
        Engine.fillFrame(g, 0xFFBB, 0, 6, 2, 27, 5, 1);

        if ((state & 0x80000) != 0) {
            
            int barWidth = stunTimer * 23 / 100;
            
            g.setColor(0xffffff);
            g.fillRect(Engine.offsetX + 6 + 2, Engine.offsetY + 2 + 2, barWidth, 1);
        } else {
            
            int barWidth = (boostLevel > 64 ? 64 : boostLevel) * 23 / 64;
            
            g.setColor(0xffff00);
            g.fillRect(Engine.offsetX + 6 + 2, Engine.offsetY + 2 + 2, barWidth, 1);
            
            if (boostTimer > 0 && boostTimer < 512 || boostTimer >= 512 && (GameLogic.frameCounter & 3) != 0) {
                
                int timerWidth = (boostTimer > 512 ? 512 : boostTimer) * 23 / 512;
                
                g.setColor(0xff0000);
                g.fillRect(Engine.offsetX + 6 + 2, Engine.offsetY + 2 + 2, timerWidth, 1);
            }
        }

        Engine.drawSprite(g, 0, 1, 0, 0, -1, true, 0, hudAnims);

        if ((GameLogic.stateFlags & 0x80000) != 0) {
        
            if ((GameLogic.frameCounter & 3) != 0) {
            
                Engine.drawSprite(g, (Engine.screenWidth >> 1) , (32), 0, 6 + GameLogic.hitSlot, -1, true, 0, hudAnims);
            }
            GameLogic.stateFlags &= ~0x80000;
        }
        
        drawSegments(g, 6, 12, false);

        // The rival's panel is right-aligned using the width packed into boundsPacked's high half;
        // in mode 0 its highlight blinks for the first 30 frames.
        rival.drawSegments(g, Engine.screenWidth - 4 - (rival.boundsPacked >> 16), 12, GameLogic.mode == 0 && GameLogic.frameCounter < 30);        
    }
    
    /**
     * Each segment box is filled by health, from red when low toward 0xffbb when full, and is
     * always outlined, so destroyed segments show as empty frames. With player set, the offset-13
     * segment gets a marker sprite that is hidden 2 frames in 8.
     */
    public void drawSegments(Graphics g, int x, int y, boolean player) {

        int left = x + Engine.offsetX;
        int top = y + Engine.offsetY;

        int rec = 0;
        int i = 0;
        while (i < segmentCount) {
            
            if ( segmentState[rec + 4] != 0 ) 
            {
                g.setColor(Engine.lerpColor(0xff0000, 0xffbb, segmentState[rec + 4] * 256 / (GameLogic.vehicleData[dataIndex + 19 + i] >> 8 & 0xffff)));
                g.fillRect(left + segmentState[rec + 0], top + segmentState[rec + 1], segmentState[rec + 2], segmentState[rec + 3]);
            }

            g.setColor(0);
            g.drawRect(left + segmentState[rec + 0], top + segmentState[rec + 1], segmentState[rec + 2], segmentState[rec + 3]);
            
            i++;
            rec += 6;
        }
        
        if (player)
        {
            if ((GameLogic.frameCounter & 0x07) < 2) {
                return;
            }
            
            int k = GameLogic.vehicleData[dataIndex + 13] * 6;
            
            
            Engine.drawSprite(g, x + segmentState[k + 0] + (segmentState[k + 2] >> 1), y + segmentState[k + 1] + (segmentState[k + 3] >> 1), 0, 1, -1, true, 0, (byte[]) Engine.resourceObjects[GameLogic.resourceHandles[0]]);
        }
    }
    
    // Per-segment damage boxes for the HUD, scaled and normalised to the top-left corner
    public void buildBounds() {
        
        setSequence(0);        
        buildPose(true);
        
        int minTop = Integer.MAX_VALUE;
        int minLeft = Integer.MAX_VALUE;
        int panelWidth = Integer.MIN_VALUE;
        int panelHeight = Integer.MIN_VALUE;

        for (int i = 0; i < segmentCount; ++i) {
            
            fillBox(i, segmentState, i * 6);
            for (int j = 0; j < 4; ++j) {
                
                // Boxes from fillBox are in 8.8; they become pixels scaled by offset 11 over
                // 65536, so 32768 halves them.
                segmentState[i * 6 + 0 + j] = (segmentState[(i * 6) + 0 + j] >> 8) * GameLogic.vehicleData[dataIndex + 11] >> 16;
            }

            // Right and bottom become width and height; afterwards every box is shifted so the
            // smallest left and top are 0.
            segmentState[(i * 6) + 2] -= segmentState[(i * 6) + 0];
            segmentState[(i * 6) + 3] -= segmentState[(i * 6) + 1];

            if (segmentState[(i * 6) + 0] < minLeft) {
                minLeft = segmentState[(i * 6) + 0];
            }
            
            if (segmentState[(i * 6) + 1] < minTop) {
                minTop = segmentState[(i * 6) + 1];
            }
            
            segmentState[(i * 6) + 4] = (GameLogic.vehicleData[dataIndex + 19 + i] >> 8) & 0xffff;
            segmentState[(i * 6) + 5] = 0;
        }

        for (int i = 0; i < segmentCount; ++i) {
            segmentState[(i * 6) + 0] -= minLeft;
            segmentState[(i * 6) + 1] -= minTop;

            int right = segmentState[(i * 6) + 0] + segmentState[(i * 6) + 2];
            if (right > panelWidth) {
                panelWidth = right;
            }
            
            int bottom = segmentState[(i * 6) + 1] + segmentState[(i * 6) + 3];
            if (bottom > panelHeight) {
                panelHeight = bottom;
            }
        }
        
        // Panel width goes in the high 16 bits and height in the low 16.
        boundsPacked = (panelWidth << 16) | (panelHeight);

        // The counters for kinds 1–3 restart and then count this vehicle's segments; fireWeapon,
        // useItem and hitRival read them.
        segmentState[39] = 0;
        segmentState[38] = 0;
        segmentState[37] = 0;
        
        for (int i = 0; i < segmentCount; ++i) {

            int kind = (GameLogic.vehicleData[dataIndex + 19 + i] >> 0) & 0xff;
            ++segmentState[36 + kind];
        }
    }
    
    /**
     * Draws three parallel lines one pixel apart across the heading, edge, middle and edge, with
     * colours swapped each frame. They run from the car's screen spot to last tick's position,
     * offset by (x, y) in 8.8 and lifted like the body. A further line continues to the position
     * two ticks back.
     */
    public void drawSuspension(Graphics g, int x, int y) {
        
        int lift = (-liftY << 8) - speed;
        int midColor, edgeColor;
        
        if ((GameLogic.frameCounter & 1) != 0) 
        {
            midColor = 0xddffff;
            edgeColor = 0x00ddff;
        } else 
        {
            midColor = 0x00ddff;
            edgeColor = 0x00ccee;
        }
        
        int stepX = GameUtil.mulSin(256, angle + 64);
        int stepY = GameUtil.mulCos(256, angle + 64);
        
        int fromX = (Engine.offsetX << 8) + (screenX << 8);
        int fromY = (Engine.offsetY << 8) + (screenY << 8) + lift;
        int toX = (Engine.offsetX << 8) + Engine.scaleX(0, prevX);
        int toY = (Engine.offsetY << 8) + Engine.scaleY(0, prevY) + lift;
        
        int lineFromX = fromX + (x - stepX);
        int lineFromY = fromY + (y - stepY);
        int lineToX = toX + (x - stepX);
        int lineToY = toY + (y - stepY);
        
        g.setColor(edgeColor);
        g.drawLine(lineFromX >> 8, lineFromY >> 8, lineToX >> 8, lineToY >> 8);

        lineFromX += stepX;
        lineFromY += stepY;
        lineToX += stepX;
        lineToY += stepY;
        
        g.setColor(midColor);
        g.drawLine(lineFromX >> 8, lineFromY >> 8, lineToX >> 8, lineToY >> 8);

        lineFromX += stepX;
        lineFromY += stepY;
        lineToX += stepX;
        lineToY += stepY;
        g.setColor(edgeColor);
        g.drawLine(lineFromX >> 8, lineFromY >> 8, lineToX >> 8, lineToY >> 8);
        
        g.drawLine(lineToX - stepX >> 8, lineToY - stepY >> 8, x + (Engine.offsetX << 8) + Engine.scaleX(0, prevX2) >> 8,
                y + (Engine.offsetY << 8) + Engine.scaleY(0, prevY2) + lift >> 8);
    }
    
    /**
     * Boost streaks: 16–24 random lines, 4–32 pixels long, drawn backwards from the lifted centre.
     * Headings within 32 of 64 or 192 spread ±32 around straight back; other headings spread 64 to
     * one side. The four colours step from offset 17 toward offset 18 and are picked by the low
     * bits of the streak angle. Skipped for off-screen flags2 8 cars.
     */
    public void drawTrail(Graphics g) {
        
        int[] colors = {0xffff, 0x40ffff, 0x80ffff, 0xffffff};
        
        if ((flags2 & 8) != 0 && (state & 0x400) == 0) {
        
            return;
        }
        
        int step = 256 / colors.length;
        
        int fromColor = GameLogic.vehicleData[dataIndex + 17];
        int toColor = GameLogic.vehicleData[dataIndex + 18];
        int ratio = 0;
        
        for( int i = 0; i < colors.length; ++i, ratio += step ) 
        {
            colors[i] = Engine.lerpColor(fromColor, toColor, ratio);
        }
        
        int originX, originY, direction, side, spreadStart;
        
        originX = (Engine.offsetX << 8) + (screenX << 8);
        originY = (Engine.offsetY << 8) + (screenY << 8) - (liftY << 8) - speed;
        
        direction = heading;
        
        if ( direction >= 32 && direction <= 96 || direction >= 160 && direction <= 224 ) 
        {
            direction += 128;
            spreadStart = -32;
            side = 1;
        } 
        else 
        {
            side = direction >= 96 && direction <= 160 ? -1 : 1;
            direction += 128;
            spreadStart = 0;
        }
        
        int streaks = Engine.randomInRange(16, 24);
        
        for( int i = 0; i < streaks; ++i ) 
        {
            int streakAngle = direction + (Engine.randomInRange(0, 64) + spreadStart) * side;
            
            int length = Engine.randomInRange(4, 32);
            length <<= 8;
            int endX = originX + GameUtil.mulSin(length, streakAngle);
            int endY = originY + GameUtil.mulCos(length, streakAngle);
            
            g.setColor(colors[streakAngle & 3]);
            g.drawLine(originX >> 8, originY >> 8, endX >> 8, endY >> 8);
        }
    }
 
    /**
     * When the lifted centre is over a foreground tile, sets 0x10000000, which mutes hit and boost
     * effects, and draws a blinking two-pixel-thick cross there. Otherwise clears the bit.
     */
    public void drawTarget(Graphics g) {
  
        int lift = (-liftY << 8) - speed;
     
        if (!Engine.isForegroundTile(0, worldX, worldY + lift)) {
            
            state &= 0xefffffff;
            return;
        }
        
        state |= 0x10000000;
        
        int centerX = (Engine.offsetX + screenX);
        int centerY = (Engine.offsetY + screenY + (lift >> 8));
        
        g.setColor((GameLogic.frameCounter & 1) == 0 ? 0x000000 : 0xff0000);
        g.drawLine(centerX, centerY - 3, centerX, centerY + 4);
        g.drawLine(centerX + 1, centerY - 3, centerX + 1, centerY + 4);
        g.drawLine(centerX - 3, centerY, centerX + 4, centerY);
        g.drawLine(centerX - 3, centerY + 1, centerX + 4, centerY + 1);
    }
 
    /**
     * Draws rings while 0x800000 is set; otherwise draws each live projectile. Homing ones use one
     * of 16 heading sprites, and straight ones are two 5-pixel lines, 2 pixels apart, along the
     * direction.
     */
    public void drawSparks(Graphics g) {
        
        if ((state & 0x800000) != 0) {
        
            drawDebris(g);
            return;
        }

        if (debrisCount == 0) {
        
            return;
        }

        int originX = Engine.offsetX << 8;
        int originY = Engine.offsetY << 8;
        int drawn = 0;
        int rec = 0;

        while (drawn < debrisCount) {
        
            if (rec >= debris.length) break;
            if (debris[rec + 4] != 0) 
            {
                if (debris[rec + 5] == 1) 
                {
                    Engine.drawSprite(g, Engine.toScreenX(0, debris[rec + 0]), Engine.toScreenY(0, debris[rec + 1]), 0, (debris[rec + 6] + 8) / 16 & 0xf, -1, true, 0, (byte[]) Engine.resourceObjects[GameLogic.resourceHandles[5]]);
                } else 
                {
                    int shotX = debris[rec + 0] << 8;
                    int shotY = debris[rec + 1] << 8;
                    int dirX = debris[rec + 2];
                    int dirY = debris[rec + 3];
                    int fromX = originX + Engine.scaleX(0, shotX);
                    int fromY = originY + Engine.scaleY(0, shotY);

                    int toX = fromX + dirX * 5;
                    int toY = fromY + dirY * 5;

                    g.drawLine(fromX >> 8, fromY >> 8, toX >> 8, toY >> 8);
                    g.drawLine(fromX + 2 * dirX >> 8, fromY + 2 * dirY >> 8, toX + 2 * dirX >> 8, toY + 2 * dirY >> 8);
                }

                ++drawn;
            }
            rec += 8;
        }
    }
        
    /**
     * Computes the screen position with shake and wrecks the car if it is more than 64 pixels
     * outside the map (nodeData[4] and nodeData[5]). It then appends one sort key, with x in bits
     * 8–18, y in bits 19–31 and actorIndex + slotBase in the low byte, and returns the next free
     * index.
     */
    public int addToDrawList(int i, int[] dst, int slotBase) {
        
        screenX = Engine.toScreenX(0, worldX >> 8);
        screenY = Engine.toScreenY(0, worldY >> 8);
        
        if (shakeTimer > 0) {
            
            int shake = (state & 0x2000) != 0 ? 2 : -2;

            // The shake moves x for angles within 32 of 64 or 192, and y otherwise.
            if (angle <= 224 && angle >= 32 && (angle <= 96 || angle >= 160)) {
                screenX += shake;
            } else 
            {
                screenY += shake;
            }
        }
        
        int depthX = (worldX >> 8) + liftX;
        int depthY = (worldY >> 8) + liftY;

        if (depthX < -(64) || depthY < -(64) || depthX > Engine.nodeData[4] + 64 || depthY > Engine.nodeData[5] + 64) {
        
            explodeAt(actorIndex == 0 ? (Vehicle) GameLogic.actors[1] : (Vehicle) GameLogic.actors[0]);
        }

        if (depthX < 0) {
            
            // An x of 0x800 or more becomes 0x1fff, which the 11-bit mask turns into 0x7ff, the
            // top x key.
            depthX = 0;
        } else if (depthX >= 0x800) {
            
            depthX = 0x1fff;
        }
        
        // On lane 1 outside mode 0 the car gets the top y key, 0x1fff.
        if (liftY >= 24 && GameLogic.mode != 0) {
            
            depthY = 0x1fff;
        } else if (depthY < 0) {

            depthY = 0;
        } else if (depthY >= (0x2000)) {
            depthY = 0x1fff;
        }

        Engine.markOverlay(0, screenX - liftX - (16), screenY - liftY - (speed >> 8) - (16), 0x20, 0x20);

        dst[i++] = (depthX & 0x7ff) << 8 | (depthY & 0x1fff) << 19 | (actorIndex + slotBase & 0xff) << 0;
        
        return i;
    }
    
    /**
     * Draws nothing while the car is frozen in state 2. Projectiles come first. Then, outside mode
     * 0, the firing beam is drawn from the marker point to targetCellX/Y, fading with flashTimer.
     * Finally, for a drawn car, come the player's crash or spin icon (3 frames in 4) and the
     * foreground cross.
     */
    public void drawOverlay(Graphics g) {
        
        if (loopIndex == 2) {
            return;
        }
        
        drawSparks(g);

        if (GameLogic.mode != 0) {
        
            int beamFromX = Engine.toScreenX(0, worldX + shadowX >> 8);
            int beamFromY = Engine.toScreenY(0, worldY + shadowY + (-liftY << 8) - speed >> 8);
            int beamToX = Engine.toScreenX(0, targetCellX);
            int beamToY = Engine.toScreenY(0, targetCellY);
            
            if ((state & 0x4000) != 0) {

                Engine.drawGradientLine(g, beamFromX, beamFromY, beamToX, beamToY, flashTimer, GameLogic.vehicleData[dataIndex + 16], GameLogic.vehicleData[dataIndex + 15]);
            }
        }

        if ((state & 1) == 0) return;

        if (actorIndex == 0 && ((state & 0x10000) != 0 || loopIndex == 7) && (GameLogic.frameCounter & 3) != 0) {

            Engine.drawSprite(g, screenX - liftX, screenY - liftY - (speed >> 8) - (8), 0, loopIndex == 7 ? 3 : 4, -1, true, 0, (byte[]) Engine.resourceObjects[GameLogic.resourceHandles[0]]);
        }

        drawTarget(g);
    }
    
    /**
     * Draws smoke at each damaged segment's quad centre. segmentState[j + 5] is the frame; it
     * advances on each draw and resets when Engine.drawSprite returns true.
     */
    public void drawDamage(Graphics g) {

        for (int i = 0, j = 0; i < segmentCount; ++i, j += 6) {
        
            if ((hitSlots & 1 << i) != 0) {
            
                int[] quad = (int[])skeleton.vertices[1 + i];
                int sumY = 0;

                int k = 0;
                int sumX = 0;

                while (k < 8) {
                
                    sumX += quad[k];
                    sumY += quad[k + 1];
                    k += 2;
                }

                if (Engine.drawSprite(g, Engine.toScreenX(0, sumX >> 2), Engine.toScreenY(0, sumY >> 2), 21, segmentState[j + 5]++, -1, true, 0, (byte[]) Engine.resourceObjects[GameLogic.resourceHandles[1]])) {
                
                    segmentState[j + 5] = 0;
                }
            }
        }
    }
    
    /**
     * Draws the flying pieces. Quad corners are in 8.8 here, so >> 10 gives the corner average in
     * pixels. Surviving segments use the car's animation, masked to that segment, with the
     * rotation frame from tickCounter. The player's segment 3 also gets sprite 116, and every
     * piece smokes.
     */
    public void drawWreck(Graphics g) {
     
        int i = tickCounter >> 8 & 0xf;
        for (int j = 0, k = 0; j < segmentCount; ++j, k += 6) {
        
            int[] quad = (int[])skeleton.vertices[1 + j];
            int sumY = 0;

            int corner = 0;
            int sumX = 0;

            while (corner < 8) {
            
                sumX += quad[corner];
                sumY += quad[corner + 1];
                corner += 2;
            }

            int centerX = Engine.toScreenX(0, sumX >> 10);
            int centerY = Engine.toScreenY(0, sumY >> 10);

            if ((slotMask & 1 << j) != 0) {
            
                Engine.drawSprite(g, centerX, centerY, GameLogic.vehicleData[dataIndex + 1], i, 1 << j, true, 0, data);
            }

            if (actorIndex == 0 && j == 3) {

                Engine.drawSprite(g, centerX, centerY, 116, i, -1, true, 0, (byte[]) Engine.resourceObjects[GameLogic.resourceHandles[2]]);
            }

            if (Engine.drawSprite(g, centerX, centerY, 21, segmentState[k + 5]++, -1, true, 0, (byte[]) Engine.resourceObjects[GameLogic.resourceHandles[1]])) {
            
                segmentState[k + 5] = 0;
            }
        }
    }
    
    /**
     * For drawn, unwrecked cars with flags2 1, draws the marker image 6 pixels left and 4 up of
     * the centre; anchor 20 is Graphics.TOP | LEFT. When markOverlay returns true, 0x20000000 is
     * set, which turns off smoke and sparks.
     */
    public void drawMarker(Graphics g) {
        
        if ((state & 0x4000000) == 0 && (state & 1) != 0 && (flags2 & 1) != 0) {

            if (Engine.markOverlay(0,  screenX - 6 - 16, screenY - 4 - 16, 0x20, 0x20)) {

                state |= 0x20000000;
            } else {

                state &= 0xdfffffff;
            }
            g.drawImage(GameLogic.sprites[0].images[0], Engine.offsetX + screenX - 6, Engine.offsetY + screenY - 4, 20);
        }
    }
    
    /**
     * Draws the body of a drawn car. Cars with flags2 8 record in 0x400 whether their offset-9 by
     * offset-10 box is on screen, and slideOffWall and drawTrail read that bit. Live cars draw
     * suspension lines, the player's marker behind or in front of the body according to 0x2000000,
     * boost streaks, the body and damage smoke; wrecked cars draw pieces.
     */
    public void paint(Graphics g) {
        
        boolean visible = true;

        if ((state & 1) == 0) {
        
            return;
        }

        if ((flags2 & 8) != 0 && hold > 0) {
        
            int boxLeft = screenX - (GameLogic.vehicleData[dataIndex + 9] >> 1) - liftX;
            int boxTop = screenY - (GameLogic.vehicleData[dataIndex + 10] >> 1) - liftY - (speed >> 8);

            if (boxLeft + GameLogic.vehicleData[dataIndex + 9] >= 0 && boxLeft <= Engine.screenWidth && boxTop + GameLogic.vehicleData[dataIndex + 10] >= 0 && boxTop <= Engine.screenHeight) {
            
                state |= 0x400;
            } else {

                state &= ~0x400;
            }

            visible = (state & 0x401) != 0;
        }

        if (visible) {

            if ((state & 0x4000000) == 0) {

                // Suspension lines need the player, no boost, flags2 0x800 and 0x2 both set, and a
                // surviving side segment (health at index 10 or 16). They are drawn 4 pixels to
                // either side of the heading.
                if (actorIndex == 0 && boostTimer == 0 && (flags2 & 0x802) == 2050) {
                
                    if (segmentState[10] > 0) {
                    
                        drawSuspension(g, GameUtil.mulSin(1024, heading - 64), GameUtil.mulCos(1024, heading - 64));
                    }

                    if (segmentState[16] > 0) {
                    
                        drawSuspension(g, GameUtil.mulSin(1024, heading + 64), GameUtil.mulCos(1024, heading + 64));
                    }
                }

                int drawX = screenX - liftX;
                int drawY = screenY - liftY - (speed >> 8);

                if (actorIndex == 0 && (state & 0x2000000) == 0 && segmentState[37] > 0) {
                
                    // The marker frame is the nearest of 16 aim directions, plus 16 while hitTimer
                    // runs.
                    Engine.drawSprite(g, drawX + (shadowX >> 8), drawY + (shadowY >> 8), 116, ((aimAngle + 8) / 16 & 0xf) + (hitTimer != 0 ? 16 : 0), -1, true, 0, (byte[]) Engine.resourceObjects[GameLogic.resourceHandles[2]]);
                }

                if (boostTimer > 0 && (flags2 & 0x800) != 0) {
                    drawTrail(g);
                }

                activeMask = slotMask;
                drawFrame(g, drawX, drawY);

                if (actorIndex == 0 && (state & 0x2000000) != 0 && segmentState[37] > 0) {

                    Engine.drawSprite(g, drawX + (shadowX >> 8), drawY + (shadowY >> 8), 116, ((aimAngle + 8) / 16 & 0xf) + (hitTimer != 0 ? 16 : 0), -1, true, 0, (byte[]) Engine.resourceObjects[GameLogic.resourceHandles[2]]);
                }

                if (hitSlots != 0) {
                    drawDamage(g);
                }
            } else {

                drawWreck(g);
            }
        }
    }
    
    /**
     * dataIndex is type × 28 into GameLogic.vehicleData. flags2 starts from the type's offset-25
     * flags and gains runtime bits such as 0x40 (attach). slotMask has one bit per surviving
     * segment.
     */
    public int type, dataIndex, flags2, slotMask;

    /**
     * Angles use 256 steps per turn. angle is the travel direction and heading the drawn one,
     * which differ while 0x20000 spins it. maxSpeed doubles as the wreck fly speed.
     */
    public int maxSpeed, angle, heading;

    /**
     * Reused counters: tickCounter is the tap window in drive and the wreck rotation accumulator;
     * recoilCounter is the held-turn divider and the wreck spin rate; turnCounter is
     * slideOffWall's side timer.
     */
    public int tickCounter, recoilCounter, turnCounter;

    /**
     * lane is 0 or 1; inputMask holds the key bits that end a spin-out in steer.
     */
    public int lane, inputMask;

    /**
     * stunTimer counts spin-out and wreck delays, and for the player's crash it counts up to 100.
     * boostLevel runs from 0 to 64.
     */
    public int stunTimer, collisionCooldown, bumpCooldown, boostLevel;

    /**
     * boostTimer ramps up to 512 during a boost; prevX through prevY2 hold two ticks of world
     * positions for drawSuspension.
     */
    public int boostTimer, boostDecay, slideCounter, prevX, prevY, prevX2, prevY2;

    /**
     * height is the current track node index passed to Engine.stepOnTrack. targetX/Y are 8.8 world
     * positions, and contactFlags are the trigger bits from move. debrisIndex, debrisCount and
     * effectCount track the projectile records.
     */
    public int surface, height, targetX, targetY, targetAngle,
    savedState, stateTimer, contactFlags, hitTimer, debrisIndex, debrisCount, effectCount;

    public short[] debris;

    /**
     * lastSlot is the fireWeapon mask that updateState repeats for follow-up shots.
     */
    public int flashTimer, repeatCount, lastSlot;

    /**
     * spinPhase holds either the packed blade radii (type 7) or the sequence counter for flags2
     * 0x80 models; shadowX/Y is the marker offset in 8.8.
     */
    public int spinPhase, aimAngle, shadowX, shadowY;

    /**
     * targetCellX/Y are beam end points in pixels. kickX/Y and kickTimer drive the bounce kick,
     * and debrisX/Y/Speed the chunk thrown by activateSlot.
     */
    public int targetCellX, targetCellY, kickX, kickY, kickTimer, shakeTimer, hitSlots, debrisX, debrisY, debrisSpeed;

    public int debrisDX, debrisDY;

    /**
     * Precomputed quad corners and normals from initModel, read by updateSprites, spinBlades and
     * the wreck code.
     */
    public int[] vertices;
    
    public int segmentCount;
    public PolygonSet skeleton;
    public int[] segmentState;
    /**
     * boundsPacked is the HUD panel width << 16 | height; hitCount counts collected items.
     */
    public int boundsPacked, hitCount;    
}
