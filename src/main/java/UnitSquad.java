/*
 * Keeps a squad of grid units as parallel byte arrays indexed by unit number, and moves, fights,
 * animates and draws them on an isometric map held by the shared GameWorld. Each unit's cell in
 * world.grid leads through cellData bytes 8 and 9 to a record in world.objectData, which holds
 * health, combat numbers, cooldowns and the kind chosen by refreshKind; a unit whose kind is -1
 * uses the record at world.playerOffset instead. update runs once per unit per tick: kind-based AI
 * may pick a facing and start an action, then the action code plays a two-tick strike, interacts
 * with the faced cell, or slides the sprite over four ticks before swapping grid cells.
 * loadDimensions must run before any grid lookup, and setView before any positioning or drawing.
 */
import javax.microedition.lcdui.Graphics;

public class UnitSquad {
	/**
	 * Static, so every squad shares one world; each constructor call overwrites it.
	 */
	public static GameWorld world;

	/**
	 * Map extents copied by loadDimensions; every grid index below is x * sizeY * sizeZ + y *
	 * sizeZ + z, so these must match the loaded map.
	 */
	public static byte sizeX;
	public static byte sizeY;
	public static byte sizeZ;

	/**
	 * Sprite slots are normally the unit index; for a kind -1 unit in world.specialMode every
	 * method here uses slot 2 instead.
	 */
	public SpriteSheet view;
	public int side;

	public byte count;
	/**
	 * Facing 0 to 3 selects the faced cell in update (0 is z-1, 1 is x+1, 2 is z+1, 3 is x-1) and
	 * the block of three frames in the sheet; -1 makes advanceSprite and render skip the unit.
	 */
	public byte[] facing;
	/**
	 * -1 selects the player record; other values come from record bytes 14 or 15 through
	 * refreshKind and pick the AI branch in update.
	 */
	public byte[] kind;
	/**
	 * 0 is idle, 1 is a strike, 7 to 10 are slides, and -1 and -2 make update skip the unit; -1 is
	 * set on defeat, and spawning in update fills only -2 slots.
	 */
	public byte[] action;
	public byte[] posX;
	public byte[] posY;
	public byte[] posZ;
	/**
	 * offsetX and offsetY hold the pixels a slide still has to cover: they start at plus or minus
	 * 20 and 8 and shrink toward zero.
	 */
	public byte[] offsetX;
	public byte[] offsetY;
	public byte[] spare;
	/**
	 * Grid value of the cell the unit stands over, put back when the unit moves on; it starts at
	 * -1, the value update treats as an empty cell.
	 */
	public byte[] stash;
	/**
	 * Hit-flash countdown: render draws an effect frame while it is not a multiple of 4, and 3
	 * gives three frames.
	 */
	public byte[] frames;

	/**
	 * Allocates all per-unit arrays at the given count; unitType is not read here.
	 */
	public UnitSquad(GameWorld gameWorld, int unitType, int count, int side) {
		world = gameWorld;
		this.count = (byte) count;
		this.side = side;
		facing = new byte[count];
		kind = new byte[count];
		action = new byte[count];
		posX = new byte[count];
		posY = new byte[count];
		posZ = new byte[count];
		offsetX = new byte[count];
		offsetY = new byte[count];
		spare = new byte[count];
		stash = new byte[count];
		frames = new byte[count];

		for (int i = 0; i < count; i++) {
			// (byte) 255 stores -1, so a new unit stays hidden and stands over an empty cell until
			// setFacing and setPosition are called.
			facing[i] = stash[i] = (byte) 255;
			kind[i] = -1;
			action[i] = 0;
			frames[i] = spare[i] = offsetY[i] = offsetX[i] = 0;
		}
	}

	/**
	 * Records the unit's cell and snaps its sprite to the matching isometric screen position; a
	 * kind -1 unit also updates the camera target in world.targetX and targetY.
	 */
	public void setPosition(int posX, int posY, int posZ, int targetIndex) {
		this.posX[targetIndex] = (byte) posX;
		this.posY[targetIndex] = (byte) posY;
		this.posZ[targetIndex] = (byte) posZ;

		int spriteIndex = targetIndex;
		if (world.specialMode && kind[targetIndex] == -1) {
			spriteIndex = 2;
		}

		// Screen x grows with x - z and y with x + z, while height lifts the sprite; the last term
		// puts the sprite's foot on the tile. For example, cell (3, 0, 1) with tileWidth 32 gives
		// x = 2 * 16 + originX.
		view.setOffset((posX - posZ) * (world.tileWidth >> 1) + world.originX,
				(posX + posZ) * (world.tileHalfHeight >> 1)
						- posY * (world.tileHeight - world.tileHalfHeight) + world.originY
						- (view.getRows() - world.tileHeight),
				spriteIndex);

		if (kind[targetIndex] == -1) {
			// Target follows the sprite offset in the opposite direction: an offset x of 40 gives
			// targetX 64 - 40 - 11 = 13, or 24 in specialMode.
			world.targetX = 64 - view.getOffsetX(spriteIndex) - 11;
			world.targetY = 80 - view.getOffsetY(spriteIndex) - view.getRows() / 2;
			if (world.specialMode) {
				world.targetX += 11;
			}
		}
	}

	/**
	 * Moves the sprite by a pixel delta with extraOffset taken off dy; for a kind -1 unit it also
	 * recomputes the camera target the way setPosition does and calls world.updateCamera(1).
	 */
	public void offsetSprite(int dx, int dy, int extraOffset, int targetIndex) {
		int spriteIndex = targetIndex;
		if (world.specialMode && kind[targetIndex] == -1) {
			spriteIndex = 2;
		}
		view.addOffset(dx, dy - extraOffset, spriteIndex);
		if (kind[targetIndex] == -1) {
			world.targetX = 64 - view.getOffsetX(spriteIndex) - 11;
			world.targetY = 80 - view.getOffsetY(spriteIndex) - view.getRows() / 2;
			if (world.specialMode) {
				world.targetX += 11;
			}
			world.updateCamera(1);
		}
	}

	/**
	 * Must run after the world has loaded a map and before update, refreshKind or any other grid
	 * lookup.
	 */
	public void loadDimensions() {
		sizeX = world.mapWidth;
		sizeY = world.mapHeight;
		sizeZ = world.mapDepth;
	}

	/**
	 * Chooses a non-player unit's kind from its record: byte 15 when its health is under half its
	 * maximum and also under the player's current health, otherwise byte 14. For example, max 20,
	 * health 8 and player health 12 give 8 < 10 and 8 < 12, so byte 15.
	 */
	public void refreshKind(int unitIndex) {
		if (kind[unitIndex] == -1) {
			return;
		}
		byte cellX = posX[unitIndex];
		byte cellY = posY[unitIndex];
		byte cellZ = posZ[unitIndex];
		// Cell value times 10 indexes cellData; bytes 8 (low) and 9 (high) form a 16-bit index
		// into objectOffsets, which gives the start of the object's record.
		int typeOffset = (world.cellData[world.grid[cellX * sizeY * sizeZ + cellY * sizeZ + cellZ] * 10 + 9] & 255) << 8
				| world.cellData[world.grid[cellX * sizeY * sizeZ + cellY * sizeZ + cellZ] * 10 + 8] & 255;
		int dataOffset = world.objectOffsets[typeOffset];
		byte health = world.objectData[dataOffset + 4];
		byte maxHealth = world.objectData[dataOffset + 3];
		byte playerHealth = world.objectData[world.playerOffset + 4];
		if (health < maxHealth / 2 && health < playerHealth) {
			kind[unitIndex] = world.objectData[dataOffset + 15];
		} else {
			kind[unitIndex] = world.objectData[dataOffset + 14];
		}
	}

	/**
	 * Returns 0 on a miss and at least 1 on a hit; rank + 1 always helps the side opposed to the
	 * non-player object, raising attack skill or max damage against the player and defence or
	 * armour otherwise.
	 */
	public int rollDamage(UnitSquad attacker, int attackerIndex, UnitSquad defender, int defenderIndex) {
		int attackerOffset;
		if (attacker.kind[attackerIndex] == -1) {
			attackerOffset = world.playerOffset;
		} else {
			int typeOffset = (world.cellData[world.grid[attacker.posX[attackerIndex] * sizeY * sizeZ
					+ attacker.posY[attackerIndex] * sizeZ + attacker.posZ[attackerIndex]] * 10 + 9] & 255) << 8
					| world.cellData[world.grid[attacker.posX[attackerIndex] * sizeY * sizeZ
							+ attacker.posY[attackerIndex] * sizeZ + attacker.posZ[attackerIndex]] * 10 + 8] & 255;
			attackerOffset = world.objectOffsets[typeOffset];
		}
		int defenderOffset;
		if (defender.kind[defenderIndex] == -1) {
			defenderOffset = world.playerOffset;
		} else {
			int typeOffset = (world.cellData[world.grid[defender.posX[defenderIndex] * sizeY * sizeZ
					+ defender.posY[defenderIndex] * sizeZ + defender.posZ[defenderIndex]] * 10 + 9] & 255) << 8
					| world.cellData[world.grid[defender.posX[defenderIndex] * sizeY * sizeZ
							+ defender.posY[defenderIndex] * sizeZ + defender.posZ[defenderIndex]] * 10 + 8] & 255;
			defenderOffset = world.objectOffsets[typeOffset];
		}
		int attackSkill = world.objectData[attackerOffset + 7];
		int defendSkill = world.objectData[defenderOffset + 9];
		if (defenderOffset == world.playerOffset) {
			attackSkill += world.rank + 1;
		} else {
			defendSkill += world.rank + 1;
		}
		// Hit check: with attack 6 and defence 4 the roll falls in 0 to 9, and 0 to 6 hit, so 7 of
		// 10 rolls hit.
		int hitRoll = world.random.nextInt();
		hitRoll = hitRoll < 0 ? -hitRoll : hitRoll;
		hitRoll %= attackSkill + defendSkill;
		boolean hit = hitRoll <= attackSkill;
		if (hit) {
			byte minDamage = world.objectData[attackerOffset + 5];
			int maxDamage = world.objectData[attackerOffset + 6];
			int armor = world.objectData[defenderOffset + 8];
			if (defenderOffset == world.playerOffset) {
				// Shift binds looser than plus, so this adds (rank + 1) * 2: rank 1 adds 4.
				maxDamage += (world.rank + 1 << 1);
			} else {
				armor += world.rank + 1;
			}
			int damageRoll = world.random.nextInt();
			damageRoll = damageRoll < 0 ? -damageRoll : damageRoll;
			// With min 2, max 8, armour 3 and rank 0 against a non-player, armour becomes 4, the
			// roll is 0 to 5 and raw damage is -2 to 3, which the floor below lifts to 1 to 3.
			damageRoll %= maxDamage - minDamage;
			int damage = minDamage + damageRoll - armor;
			if (damage < 1) {
				damage = 1;
			}
			return damage;
		}
		return 0;
	}

	/**
	 * Runs one update tick for each unit in index order and stops at the first that returns false,
	 * which update does only when the unit at actors[0] index 0 loses its last health; later units
	 * then skip that tick.
	 */
	public boolean isFinished() {
		for (int i = 0; i < count; i++) {
			if (update(i)) {
				continue;
			}
			return false;
		}
		return true;
	}

	/**
	 * Picks a random facing and starts a step (action 7) only if world.isCellFree accepts it;
	 * otherwise the facing is restored and the unit stays idle.
	 */
	public void chooseFacing(int unitIndex) {
		byte direction = (byte) (world.random.nextInt() & 3);
		byte oldFacing = getFacing(unitIndex);
		// Swaps 1 and 2 and keeps 0 and 3, so each of the four facings still comes up one time in
		// four.
		if (direction % 3 != 0) {
			direction = (byte) (3 - direction);
		}
		setFacing(direction, unitIndex);
		if (world.isCellFree(1, 7, unitIndex)) {
			setAction(7, unitIndex);
		} else {
			setFacing(oldFacing, unitIndex);
		}
	}

	/**
	 * Runs one tick for a unit: timers, then kind-based AI while idle, then the current action;
	 * false means the player unit's health ran out.
	 */
	public boolean update(int unitIndex) {
		int cellX = posX[unitIndex];
		byte cellY = posY[unitIndex];
		int cellZ = posZ[unitIndex];
		if (action[unitIndex] == -1 || action[unitIndex] == -2) {
			return true;
		}

		int dataOffset;
		// The player's record only counts down its attack cooldown (byte 19) here; others also
		// skip the tick while their record kind is 1 or while their stun counter (byte 18) is
		// above zero, using up one tick of it.
		if (kind[unitIndex] == -1) {
			dataOffset = world.playerOffset;
			if (world.objectData[dataOffset + 19] > 0) {
				world.objectData[dataOffset + 19]--;
			}
		} else {
			int typeOffset = (world.cellData[world.grid[cellX * sizeY * sizeZ + cellY * sizeZ + cellZ] * 10 + 9]
					& 255) << 8
					| world.cellData[world.grid[cellX * sizeY * sizeZ + cellY * sizeZ + cellZ] * 10 + 8] & 255;
			dataOffset = world.objectOffsets[typeOffset];
			if (world.getKind(dataOffset) == 1) {
				return true;
			}
			if (world.objectData[dataOffset + 19] > 0) {
				world.objectData[dataOffset + 19]--;
			}
			if (world.objectData[dataOffset + 18] > 0) {
				world.objectData[dataOffset + 18]--;
				return true;
			}
		}

		// AI acts only on idle units (action 0) and aims at unit 0 of actors[0]; kinds not listed,
		// including -1, get no AI.
		switch (kind[unitIndex]) {
			case 0 :
				if (action[unitIndex] != 0)
					break;
				// A different height level means no chase, only a random step.
				if (posY[unitIndex] - world.actors[0].posY[0] != 0) {
					chooseFacing(unitIndex);
					break;
				}
				int deltaX = posX[unitIndex] - world.actors[0].posX[0];
				int deltaZ = posZ[unitIndex] - world.actors[0].posZ[0];
				// stepX and stepZ keep the sign of the unit-minus-target difference while deltaX
				// and deltaZ become distances; stepX 1 means the target has lower x, so facing 3
				// (x-1) closes in.
				int stepX = deltaX < 0 ? -1 : deltaX > 0 ? 1 : 0;
				deltaX = deltaX < 0 ? -deltaX : deltaX;
				int stepZ = deltaZ < 0 ? -1 : deltaZ > 0 ? 1 : 0;
				deltaZ = deltaZ < 0 ? -deltaZ : deltaZ;
				byte oldFacing = getFacing(unitIndex);
				boolean moved = false;
				if (stepZ == 0) {
					if (deltaX == 1) {
						// Assigning to oldFacing, not calling setFacing, works because moved stays
						// false and the restore at the end applies it, turning the unit toward its
						// target.
						oldFacing = (byte) (stepX > 0 ? 3 : 1);
						// Attacks only once byte 19 has counted down to 0, then reloads it from
						// byte 11, so byte 11 sets the ticks between blows.
						if (world.objectData[dataOffset + 19] == 0) {
							world.objectData[dataOffset + 19] = world.objectData[dataOffset + 11];
							int damage = rollDamage(this, unitIndex, world.actors[0], 0);
							// A failing adjustHealth has already switched to the end screen for
							// the player unit, so the tick stops here.
							if (!world.actors[0].adjustHealth(0, -damage)) {
								return false;
							}
							if (damage > 0) {
								// Starts a new flash only when none is running, so repeated hits
								// do not restart it.
								if (world.actors[0].frames[0] % 4 == 0) {
									world.actors[0].frames[0] = 3;
								}
								if (world.specialMode) {
									if (world.actors[0].side == 1) {
										world.game.playSound(512);
									} else {
										world.game.playSound(64);
									}
								} else {
									world.game.playSound(128);
									world.game.vibrate(60);
								}
							}
							if (getAction(unitIndex) != 1) {
								setAction(1, unitIndex);
							}
						}
					} else {
						// Not adjacent on the same row: step along X toward the target, or, if
						// blocked, sidestep on Z in a random direction.
						setFacing(stepX > 0 ? 3 : 1, unitIndex);
						if (world.isCellFree(1, 7, unitIndex)) {
							moved = true;
						} else {
							setFacing((world.random.nextInt() & 1) == 0 ? 2 : 0, unitIndex);
							if (world.isCellFree(1, 7, unitIndex)) {
								moved = true;
							}
						}
					}
				} else if (stepX == 0) {
					if (deltaZ == 1) {
						oldFacing = (byte) (stepZ > 0 ? 0 : 2);
						if (world.objectData[dataOffset + 19] == 0) {
							world.objectData[dataOffset + 19] = world.objectData[dataOffset + 11];
							int damage = rollDamage(this, unitIndex, world.actors[0], 0);
							if (!world.actors[0].adjustHealth(0, -damage)) {
								return false;
							}
							if (damage > 0) {
								if (world.actors[0].frames[0] % 4 == 0) {
									world.actors[0].frames[0] = 3;
								}
								if (world.specialMode) {
									if (world.actors[0].side == 1) {
										world.game.playSound(512);
									} else {
										world.game.playSound(64);
									}
								} else {
									world.game.playSound(128);
									world.game.vibrate(60);
								}
							}
							if (getAction(unitIndex) != 1) {
								setAction(1, unitIndex);
							}
						}
					} else {
						setFacing(stepZ > 0 ? 0 : 2, unitIndex);
						if (world.isCellFree(1, 7, unitIndex)) {
							moved = true;
						} else {
							setFacing((world.random.nextInt() & 1) == 0 ? 1 : 3, unitIndex);
							if (world.isCellFree(1, 7, unitIndex)) {
								moved = true;
							}
						}
					}
				} else if ((world.random.nextInt() & 1) == 0) {
					setFacing(stepZ > 0 ? 0 : 2, unitIndex);
					if (world.isCellFree(1, 7, unitIndex)) {
						moved = true;
					} else {
						setFacing(stepX > 0 ? 3 : 1, unitIndex);
						if (world.isCellFree(1, 7, unitIndex)) {
							moved = true;
						}
					}
					if (!moved) {
						setFacing(stepX > 0 ? 3 : 1, unitIndex);
						if (world.isCellFree(1, 7, unitIndex)) {
							moved = true;
						} else {
							setFacing(stepZ > 0 ? 0 : 2, unitIndex);
							if (world.isCellFree(1, 7, unitIndex)) {
								moved = true;
							}
						}
					}
				} else {
					setFacing(stepX > 0 ? 3 : 1, unitIndex);
					if (world.isCellFree(1, 7, unitIndex)) {
						moved = true;
					} else {
						setFacing(stepZ > 0 ? 0 : 2, unitIndex);
						if (world.isCellFree(1, 7, unitIndex)) {
							moved = true;
						}
					}
					if (!moved) {
						setFacing(stepZ > 0 ? 0 : 2, unitIndex);
						if (world.isCellFree(1, 7, unitIndex)) {
							moved = true;
						} else {
							setFacing(stepX > 0 ? 3 : 1, unitIndex);
							if (world.isCellFree(1, 7, unitIndex)) {
								moved = true;
							}
						}
					}
				}
				if (moved) {
					setAction(7, unitIndex);
				} else {
					setFacing(oldFacing, unitIndex);
				}
				break;
			// Kinds 1 and 2 never attack: they step away along the axis with the larger distance,
			// then away along the other axis, and as a last resort toward the target on that axis;
			// a zero step picks a side at random.
			case 1 :
			case 2 :
				if (action[unitIndex] != 0)
					break;
				if (posY[unitIndex] - world.actors[0].posY[0] != 0) {
					chooseFacing(unitIndex);
					break;
				}
				deltaX = posX[unitIndex] - world.actors[0].posX[0];
				deltaZ = posZ[unitIndex] - world.actors[0].posZ[0];
				stepX = deltaX < 0 ? -1 : deltaX > 0 ? 1 : 0;
				deltaX = deltaX < 0 ? -deltaX : deltaX;
				stepZ = deltaZ < 0 ? -1 : deltaZ > 0 ? 1 : 0;
				deltaZ = deltaZ < 0 ? -deltaZ : deltaZ;
				oldFacing = getFacing(unitIndex);
				moved = false;
				if (deltaX > deltaZ) {
					if (stepX == 0) {
						setFacing((world.random.nextInt() & 1) == 0 ? 1 : 3, unitIndex);
					} else {
						setFacing(stepX > 0 ? 1 : 3, unitIndex);
					}
					if (world.isCellFree(1, 7, unitIndex)) {
						moved = true;
					} else {
						if (stepZ == 0) {
							setFacing((world.random.nextInt() & 1) == 0 ? 2 : 0, unitIndex);
						} else {
							setFacing(stepZ > 0 ? 2 : 0, unitIndex);
						}
						if (world.isCellFree(1, 7, unitIndex)) {
							moved = true;
						} else {
							if (stepZ == 0) {
								setFacing((world.random.nextInt() & 1) == 0 ? 2 : 0, unitIndex);
							} else {
								// Flipped comparison: this third try faces toward the target on Z,
								// unlike the earlier try.
								setFacing(stepZ < 0 ? 2 : 0, unitIndex);
							}
							if (world.isCellFree(1, 7, unitIndex)) {
								moved = true;
							}
						}
					}
				} else {
					if (stepZ == 0) {
						setFacing((world.random.nextInt() & 1) == 0 ? 2 : 0, unitIndex);
					} else {
						setFacing(stepZ > 0 ? 2 : 0, unitIndex);
					}
					if (world.isCellFree(1, 7, unitIndex)) {
						moved = true;
					} else {
						if (stepX == 0) {
							setFacing((world.random.nextInt() & 1) == 0 ? 1 : 3, unitIndex);
						} else {
							setFacing(stepX > 0 ? 1 : 3, unitIndex);
						}
						if (world.isCellFree(1, 7, unitIndex)) {
							moved = true;
						} else {
							if (stepX == 0) {
								setFacing((world.random.nextInt() & 1) == 0 ? 1 : 3, unitIndex);
							} else {
								setFacing(stepX < 0 ? 1 : 3, unitIndex);
							}
							if (world.isCellFree(1, 7, unitIndex)) {
								moved = true;
							}
						}
					}
				}
				if (moved) {
					setAction(7, unitIndex);
				} else {
					setFacing(oldFacing, unitIndex);
				}
				break;
			// Kind 4 only wanders at random.
			case 4 :
				if (action[unitIndex] != 0)
					break;
				chooseFacing(unitIndex);
				break;
		}

		switch (action[unitIndex]) {
			case 1 :
				// Finds the faced cell with the same mapping the AI uses.
				switch (getFacing(unitIndex)) {
					case 0 :
						cellZ--;
						break;
					case 1 :
						cellX++;
						break;
					case 2 :
						cellZ++;
						break;
					case 3 :
						cellX--;
						break;
				}
				if (cellX < 0 || cellX >= sizeX || cellZ < 0 || cellZ >= sizeZ) {
					// Striking the map edge or an empty cell (-1) only plays the swing; action is
					// still 1 after advanceSprite only on the first tick, so the sound plays once.
					advanceSprite(unitIndex);
					if (action[unitIndex] != 0) {
						world.game.playSound(32);
					}
				} else if (world.grid[cellX * sizeY * sizeZ + cellY * sizeZ + cellZ] == -1) {
					advanceSprite(unitIndex);
					if (action[unitIndex] != 0) {
						world.game.playSound(32);
					}
				} else if ((world.cellData[world.grid[cellX * sizeY * sizeZ + cellY * sizeZ + cellZ] * 10 + 3] & 127) == 8) {
					if (kind[unitIndex] != -1) {
						advanceSprite(unitIndex);
						return true;
					}
					advanceSprite(unitIndex);
					if (action[unitIndex] != 0) {
						int typeOffset = (world.cellData[world.grid[cellX * sizeY * sizeZ + cellY * sizeZ + cellZ] * 10
								+ 9] & 255) << 8
								| world.cellData[world.grid[cellX * sizeY * sizeZ + cellY * sizeZ + cellZ] * 10 + 8]
										& 255;
						dataOffset = world.objectOffsets[typeOffset];
						if (world.getKind(dataOffset) == 1) {
							world.game.playSound(32);
						} else {
							// Hits the first unit of actors[1] at that cell that is not already
							// defeated (action -1).
							for (int enemyIdx = 0; enemyIdx < world.actors[1].count; enemyIdx++) {
								if (world.actors[1].posX[enemyIdx] != cellX || world.actors[1].posY[enemyIdx] != cellY
										|| world.actors[1].posZ[enemyIdx] != cellZ
										|| world.actors[1].action[enemyIdx] == -1) {
									continue;
								}
								// Attacker stats come from unit 0 of this squad; this branch runs
								// only for kind -1.
								int damage = rollDamage(this, 0, world.actors[1], enemyIdx);
								// On defeat the target's health is refilled by syncSprite, its
								// flash starts and its action becomes -1, which render later uses
								// to set the record's kind to 1.
								if (!world.actors[1].adjustHealth(enemyIdx, -damage)) {
									world.interactCell(cellX, cellY, cellZ);
									world.actors[1].syncSprite(enemyIdx);
									world.actors[1].frames[enemyIdx] = 3;
									world.actors[1].action[enemyIdx] = -1;
									// XP is the target's max health plus its min and max damage,
									// armour and the rank: 20 + 2 + 6 + 3 at rank 1 gives 32.
									int xpGain = world.objectData[dataOffset + 3]
											+ world.objectData[dataOffset + 5] + world.objectData[dataOffset + 6]
											+ world.objectData[dataOffset + 8] + world.rank;
									world.experience += xpGain;
									// Next rank needs 100 + 100 * rank cubed experience: 100 at
									// rank 0, 200 at rank 1, 900 at rank 2, up to rank 5.
									int nextRankXP = 100 + 100 * world.rank * world.rank * world.rank;
									if (world.experience >= nextRankXP && world.rank < 5) {
										world.rank++;
										world.flashTimer = 20;
									}
									if (world.actors[1].side == 1) {
										world.game.playSound(512);
									} else {
										world.game.playSound(64);
									}
								} else if (damage > 0) {
									// A surviving, damaged target is stunned for byte 10 ticks,
									// which update counts down in byte 18.
									world.objectData[dataOffset + 18] = world.objectData[dataOffset + 10];
									if (world.actors[1].frames[enemyIdx] % 4 == 0) {
										world.actors[1].frames[enemyIdx] = 3;
									}
									if (world.actors[1].side == 1) {
										world.game.playSound(512);
									} else {
										world.game.playSound(64);
									}
								} else {
									world.game.playSound(32);
								}
								break;
							}
						}
					} else if (world.objectData[world.playerOffset + 19] == 0) {
						world.objectData[world.playerOffset + 19] = world.objectData[world.playerOffset + 11];
					}
				} else {
					// Any other object: if its record kind is 1 it acts like an empty cell,
					// otherwise the strike ends at once and the cell type decides the effect.
					int typeOffset = (world.cellData[world.grid[cellX * sizeY * sizeZ + cellY * sizeZ + cellZ] * 10
							+ 9] & 255) << 8
							| world.cellData[world.grid[cellX * sizeY * sizeZ + cellY * sizeZ + cellZ] * 10 + 8]
									& 255;
					dataOffset = world.objectOffsets[typeOffset];
					if (world.getKind(dataOffset) == 1) {
						advanceSprite(unitIndex);
						if (action[unitIndex] != 0) {
							world.game.playSound(32);
						}
					} else {
						setAction(0, unitIndex);
						if (side == 1) {
							advanceSprite(unitIndex);
						}
						switch (world.cellData[world.grid[cellX * sizeY * sizeZ + cellY * sizeZ + cellZ] * 10 + 3]
								& 127) {
							case 1 :
								world.setKind(dataOffset, 1);
								world.interactCell(cellX, cellY, cellZ);
								break;

							case 2 :
								// Bytes 3 (low) and 4 (high) form a 16-bit value: 4 and 1 give
								// 260.
								world.pendingValue = (world.objectData[dataOffset + 3] & 255)
										+ (world.objectData[dataOffset + 4] & 255) * 256;
								world.game.setScreen(0);
								world.interactCell(cellX, cellY, cellZ);
								if (world.objectData[dataOffset + 5] != 0) {
									world.setKind(dataOffset, 1);
								}
								break;

							case 3 :
								applyTileEffect(cellX, cellY, cellZ, 0);
								break;

							case 5 :
								world.interactCell(cellX, cellY, cellZ);
								// Replaces the cell with the value in bytes 3 and 4, or sets kind
								// 1 when that value is 0.
								int replaceIndex = (world.objectData[dataOffset + 3] & 255)
										+ (world.objectData[dataOffset + 4] & 255) * 256;
								if (replaceIndex == 0) {
									world.setKind(dataOffset, 1);
								} else {
									world.grid[cellX * sizeY * sizeZ + cellY * sizeZ + cellZ] = (byte) replaceIndex;
									typeOffset = (world.cellData[replaceIndex * 10 + 9] & 255) << 8
											| world.cellData[replaceIndex * 10 + 8] & 255;
									dataOffset = world.objectOffsets[typeOffset];
									world.objectData[dataOffset + 2] = 0;
									world.setKind(dataOffset, 2);
									switch (world.cellData[replaceIndex * 10 + 3] & 127) {
										case 8 :
											// Fills the first slot of actors[1] indices 0 to 2
											// that is still -2 with a kind 4 unit facing as record
											// byte 17 says; none is spawned if all three are
											// taken.
											for (int enemyIdx = 0; enemyIdx < 3; enemyIdx++) {
												if (world.actors[1].action[enemyIdx] != -2) {
													continue;
												}
												world.actors[1].setPosition(cellX, cellY, cellZ, enemyIdx);
												world.actors[1].kind[enemyIdx] = 4;
												world.actors[1].setFacing(world.objectData[dataOffset + 17],
														enemyIdx);
												world.actors[1].syncSprite(enemyIdx);
												world.actors[1].action[enemyIdx] = 0;
												break;
											}
										// Falling from case 8 into default only breaks.
										default :
											break;
									}
								}
								break;

							// Pickup: heals the player by byte 7, adds bytes 3 to 6 to player
							// bytes 6 to 9 through adjustClamped with bounds 0 and 100, and adds
							// byte 8 to experience.
							case 9 :
								world.setKind(dataOffset, 1);
								world.interactCell(cellX, cellY, cellZ);
								world.game.playSound(2);
								world.actors[0].adjustHealth(0, world.objectData[dataOffset + 7]);
								world.adjustClamped(world.playerOffset + 9, world.objectData[dataOffset + 6], 0, 100);
								world.adjustClamped(world.playerOffset + 8, world.objectData[dataOffset + 5], 0, 100);
								world.adjustClamped(world.playerOffset + 7, world.objectData[dataOffset + 4], 0, 100);
								world.adjustClamped(world.playerOffset + 6, world.objectData[dataOffset + 3], 0, 100);
								// Keeps experience from going below zero when byte 8 is negative.
								world.experience = (0L > world.experience
										+ world.objectData[dataOffset + 8]) ? 0L
												: world.experience + world.objectData[dataOffset + 8];
								break;
						}
					}
				}
				break;

			// Slide: each tick moves the sprite 5 and 2 pixels toward the remaining offset, so 20
			// and 8 take four ticks: 15, 10, 5, then the fourth tick finishes the step.
			case 7 :
			case 8 :
			case 9 :
			case 10 :
				int stepX = offsetX[unitIndex] < 0
						? -1
						: offsetX[unitIndex] > 0 ? 1 : 0;
				int stepY = offsetY[unitIndex] < 0
						? -1
						: offsetY[unitIndex] > 0 ? 1 : 0;
				offsetSprite(stepX * 5, stepY * 2, 0, unitIndex);
				advanceSprite(unitIndex);
				if (offsetX[unitIndex] - stepX * 5 == 0 && offsetY[unitIndex] - stepY * 2 == 0) {
					// the sliding offset maps onto one grid step along X and Z
					int moveX = stepX + stepY < 0 ? -1 : stepX + stepY > 0 ? 1 : 0;
					int moveZ = stepX - stepY < 0 ? -1 : stepX - stepY > 0 ? 1 : 0;
					// Three-way swap: the unit's cell value moves forward, the saved stash fills
					// the cell it leaves, and stash takes what was in the new cell.
					int tempCell = world.grid[(cellX + moveX) * sizeY * sizeZ
							+ cellY * sizeZ + (cellZ - moveZ)];
					world.grid[(cellX + moveX) * sizeY * sizeZ
							+ cellY * sizeZ + (cellZ - moveZ)] = world.grid[cellX * sizeY * sizeZ
									+ cellY * sizeZ + cellZ];
					world.grid[cellX * sizeY * sizeZ + cellY * sizeZ + cellZ] = stash[unitIndex];
					stash[unitIndex] = (byte) tempCell;
					offsetY[unitIndex] = 0;
					offsetX[unitIndex] = 0;
					// setPosition then snaps the sprite to the new cell, clearing any rounding
					// left by the slide.
					setPosition(cellX + moveX, cellY, cellZ - moveZ, unitIndex);
					// For the player unit, a type 4 cell one level below unit 0 triggers its tile
					// effect silently.
					if (kind[unitIndex] == -1
							&& (world.cellData[world.grid[posX[0] * sizeY * sizeZ + (posY[0] - 1) * sizeZ + posZ[0]]
									* 10 + 3] & 127) == 4) {
						applyTileEffect(posX[0], posY[0] - 1, posZ[0], 1);
					}
					setAction(0, unitIndex);
				} else {
					offsetX[unitIndex] = (byte) (offsetX[unitIndex] - stepX * 5);
					offsetY[unitIndex] = (byte) (offsetY[unitIndex] - stepY * 2);
				}
				break;

			default :
				// Side 1 squads animate every tick even while idle.
				if (side == 1) {
					advanceSprite(unitIndex);
				}
		}
		return true;
	}

	/**
	 * Refills the unit's record health (byte 4) to its maximum (byte 3); for non-player units the
	 * kind is then chosen again from the full health.
	 */
	public void syncSprite(int unitIndex) {
		if (kind[unitIndex] == -1) {
			int dataOffset = world.playerOffset;
			world.objectData[dataOffset + 4] = world.objectData[dataOffset + 3];
		} else {
			byte cellX = posX[unitIndex];
			byte cellY = posY[unitIndex];
			byte cellZ = posZ[unitIndex];
			int typeOffset = (world.cellData[world.grid[cellX * sizeY * sizeZ + cellY * sizeZ + cellZ] * 10 + 9]
					& 255) << 8
					| world.cellData[world.grid[cellX * sizeY * sizeZ + cellY * sizeZ + cellZ] * 10 + 8] & 255;
			int dataOffset = world.objectOffsets[typeOffset];
			world.objectData[dataOffset + 4] = world.objectData[dataOffset + 3];
			refreshKind(unitIndex);
		}
	}

	/**
	 * Adds delta to the unit's record health, capping it at the maximum; returns false, with
	 * health left unchanged, when the result would be zero or less. For example, health 5 and
	 * delta -7 return false and keep 5.
	 */
	public boolean adjustHealth(int unitIndex, int delta) {
		int dataOffset;
		if (kind[unitIndex] == -1) {
			dataOffset = world.playerOffset;
		} else {
			byte cellX = posX[unitIndex];
			byte cellY = posY[unitIndex];
			byte cellZ = posZ[unitIndex];
			int typeOffset = (world.cellData[world.grid[cellX * sizeY * sizeZ + cellY * sizeZ + cellZ] * 10 + 9]
					& 255) << 8
					| world.cellData[world.grid[cellX * sizeY * sizeZ + cellY * sizeZ + cellZ] * 10 + 8] & 255;
			dataOffset = world.objectOffsets[typeOffset];
		}
		byte currentHealth = world.objectData[dataOffset + 4];
		byte maxHealth = world.objectData[dataOffset + 3];
		if (currentHealth + delta > maxHealth) {
			world.objectData[dataOffset + 4] = maxHealth;
			syncSprite(unitIndex);
		} else if (currentHealth + delta <= 0) {
			// Only the player unit triggers the end sequence here; for other units the caller
			// handles the defeat.
			if (kind[unitIndex] == -1) {
				world.clearSave(2);
				world.pendingValue = 3;
				world.game.vibrate(500);
				world.game.setScreen(4);
			}
			return false;
		} else {
			world.objectData[dataOffset + 4] = (byte) (currentHealth + delta);
			refreshKind(unitIndex);
		}
		return true;
	}

	//================================================================================
	// Tile effects
	//================================================================================

	/**
	 * Triggers the switch object at (cellX, cellY, cellZ) and updates every
	 * object linked to it according to the switch type.
	 *
	 * @param cellX  tile X coordinate
	 * @param cellY  tile Y coordinate
	 * @param cellZ  tile Z coordinate
	 * @param silent  non-zero suppresses the feedback for a switch that
	 *                cannot be used
	 */
	private void applyTileEffect(int cellX, int cellY, int cellZ, int silent) {
		// Reads the switch's type (byte 3) and state (byte 4) once, before the loop, so writes to
		// byte 4 inside the loop do not change how later links are handled.
		int typeOffset = (world.cellData[world.grid[cellX * sizeY * sizeZ + cellY * sizeZ + cellZ] * 10 + 9] & 255) << 8
				| world.cellData[world.grid[cellX * sizeY * sizeZ + cellY * sizeZ + cellZ] * 10 + 8] & 255;
		int dataOffset = world.objectOffsets[typeOffset];
		byte effectType = world.objectData[dataOffset + 3];
		byte effectState = world.objectData[dataOffset + 4];
		int soundFlags = 0;

		// Cell value indexes cellLinkIndex, -1 meaning no links; poolIndex then gives a 0 to 255
		// offset into linkPool, whose first byte is the link count followed by two bytes per link.
		short listIndex = world.cellLinkIndex[world.grid[cellX * sizeY * sizeZ + cellY * sizeZ + cellZ]];
		if (listIndex != -1) {
			int listOffset = world.poolIndex[listIndex] & 255;
			byte linkCount = world.linkPool[listOffset];
			for (int iCell = 0; iCell < linkCount; iCell++) {
				// Link i uses the bytes at offset + 2i + 1 (low) and + 2i + 2 (high): with two
				// links, bytes 1 to 4.
				typeOffset = (world.linkPool[listOffset + iCell * 2 + 2] & 255) << 8
						| world.linkPool[listOffset + iCell * 2 + 1] & 255;
				int cellDataOffset = world.objectOffsets[typeOffset];
				switch (effectType) {
					case 0 : // fires only while state is 0, linked objects get kind 0
						if (effectState == 0) {
							world.objectData[dataOffset + 4] = 1;
							// Bit 128 of byte 2 sends the link to world.applyCellEffect first; any
							// result but -1 is taken as sound flags and the link's usual handling
							// is skipped.
							if ((world.objectData[cellDataOffset + 2] & 128) != 0) {
								int rc = world.applyCellEffect(typeOffset, silent);
								if (rc != -1) {
									soundFlags |= rc;
									break;
								}
							}
							world.setKind(cellDataOffset, 0);
							soundFlags |= 256;
							if (world.getType(cellDataOffset) == 7) {
								soundFlags |= 16;
							}
							if (world.getType(cellDataOffset) == 8) {
								world.setObjectMode(typeOffset, true);
							}
						} else if (silent == 0) {
							soundFlags |= 8;
						}
						break;
					case 1 : // fires only while state is 1, linked objects get kind 1
						if (effectState == 1) {
							world.objectData[dataOffset + 4] = 0;
							if ((world.objectData[cellDataOffset + 2] & 128) != 0) {
								int rc = world.applyCellEffect(typeOffset, silent);
								if (rc != -1) {
									soundFlags |= rc;
									break;
								}
							}
							world.setKind(cellDataOffset, 1);
							soundFlags |= 256;
							if (world.getType(cellDataOffset) == 8) {
								world.setObjectMode(typeOffset, false);
							}
						} else if (silent == 0) {
							soundFlags |= 8;
						}
						break;
					case 2 : // toggle: flips the state and every linked object
						// Guarded by iCell so the state flips once per trigger, not once per link.
						if (iCell == 0) {
							if (effectState == 0) {
								world.objectData[dataOffset + 4] = 1;
							} else {
								world.objectData[dataOffset + 4] = 0;
							}
						}
						if ((world.objectData[cellDataOffset + 2] & 128) != 0) {
							int rc = world.applyCellEffect(typeOffset, silent);
							if (rc != -1) {
								soundFlags |= rc;
								break;
							}
						}
						if (world.getKind(cellDataOffset) == 1) {
							world.setKind(cellDataOffset, 0);
							if (world.getType(cellDataOffset) == 7) {
								soundFlags |= 16;
							}
							if (world.getType(cellDataOffset) == 8) {
								world.setObjectMode(typeOffset, true);
							}
						} else {
							world.setKind(cellDataOffset, 1);
							if (world.getType(cellDataOffset) == 8) {
								world.setObjectMode(typeOffset, false);
							}
						}
						soundFlags |= 256;
						break;
				}
			}
			// Flags from all links are combined so one playSound call covers the whole trigger;
			// nothing plays if no flag was set.
			if (soundFlags != 0) {
				world.game.playSound(soundFlags);
			}
		} else if (silent == 0) {
			world.game.playSound(8);
		}
	}

	//================================================================================
	// Action / rotation / sprite state
	//================================================================================

	public int getAction(int unitIndex) {
		return action[unitIndex];
	}

	/**
	 * Stores the action; moves 7 to 10 also set the starting slide offsets from the current
	 * facing, and every other action leaves the offsets as they were.
	 */
	public void setAction(int newAction, int unitIndex) {
		action[unitIndex] = (byte) newAction;
		switch (newAction) {
			// Action 7 moves toward the facing: facing 0 gives (20, -8), 1 gives (20, 8), 2 gives
			// (-20, 8) and 3 gives (-20, -8).
			case 7 :
				offsetX[unitIndex] = 20;
				offsetY[unitIndex] = 8;
				switch (getFacing(unitIndex)) {
					case 0 :
						offsetY[unitIndex] = (byte) (-offsetY[unitIndex]);
						return;
					case 2 :
						break;
					case 3 :
						offsetY[unitIndex] = (byte) (-offsetY[unitIndex]);
						break;
					default :
						return;
				}
				offsetX[unitIndex] = (byte) (-offsetX[unitIndex]);
				return;
			// Action 8 sets the opposite offsets, so the unit moves backward without turning.
			case 8 :
				offsetX[unitIndex] = -20;
				offsetY[unitIndex] = -8;
				switch (getFacing(unitIndex)) {
					case 0 :
						offsetY[unitIndex] = (byte) (-offsetY[unitIndex]);
						return;
					case 2 :
						break;
					case 3 :
						offsetY[unitIndex] = (byte) (-offsetY[unitIndex]);
						break;
					default :
						return;
				}
				offsetX[unitIndex] = (byte) (-offsetX[unitIndex]);
				return;
			// Action 9 moves to the side: toward facing + 1, so facing 0 moves as facing 1 would;
			// action 10 below moves toward facing + 3.
			case 9 :
				offsetX[unitIndex] = 20;
				offsetY[unitIndex] = 8;
				switch (getFacing(unitIndex)) {
					case 1 :
						offsetX[unitIndex] = (byte) (-offsetX[unitIndex]);
						return;
					case 2 :
						offsetX[unitIndex] = (byte) (-offsetX[unitIndex]);
						break;
					case 3 :
						break;
					default :
						return;
				}
				offsetY[unitIndex] = (byte) (-offsetY[unitIndex]);
				return;
			case 10 :
				offsetX[unitIndex] = -20;
				offsetY[unitIndex] = -8;
				switch (getFacing(unitIndex)) {
					case 1 :
						offsetX[unitIndex] = (byte) (-offsetX[unitIndex]);
						return;
					case 2 :
						offsetX[unitIndex] = (byte) (-offsetX[unitIndex]);
						break;
					case 3 :
						break;
					default :
						return;
				}
				offsetY[unitIndex] = (byte) (-offsetY[unitIndex]);
				return;
		}
	}

	/**
	 * Codes 9 and 10 turn one step to facing + 1 or facing + 3 modulo 4; any other code does
	 * nothing.
	 */
	public void rotate(int direction, int unitIndex) {
		switch (direction) {
			case 9 :
				setFacing((getFacing(unitIndex) + 1) % 4, unitIndex);
				break;
			case 10 :
				setFacing((getFacing(unitIndex) + 3) % 4, unitIndex);
		}
	}

	/**
	 * Keeps the current frame column (0 to 2) and moves to the new facing's block of three, so a
	 * facing change does not reset the animation.
	 */
	public void setFacing(int facing, int unitIndex) {
		this.facing[unitIndex] = (byte) facing;
		int spriteIndex = unitIndex;
		if (world.specialMode && kind[unitIndex] == -1) {
			spriteIndex = 2;
		}
		view.setFrameIndex(facing * 3 + view.getFrameIndex(spriteIndex) % 3, spriteIndex);
	}

	public byte getFacing(int unitIndex) {
		return facing[unitIndex];
	}

	public void setView(SpriteSheet view) {
		this.view = view;
	}

	/**
	 * Advances the frame for the current action and does nothing while facing is -1.
	 */
	public void advanceSprite(int unitIndex) {
		if (facing[unitIndex] == -1) {
			return;
		}
		int spriteIndex = unitIndex;
		if (world.specialMode && kind[unitIndex] == -1) {
			spriteIndex = 2;
		}
		switch (action[unitIndex]) {
			case 1 :
				// A strike takes two calls: the first shows column 1, the second goes back to
				// column 0 and ends the strike with setAction(0).
				if (view.getFrameIndex(spriteIndex) % 3 == 1) {
					view.setFrameIndex(facing[unitIndex] * 3, spriteIndex);
					setAction(0, unitIndex);
				} else {
					view.setFrameIndex(facing[unitIndex] * 3 + 1, spriteIndex);
				}
				break;
			default :
				// Other actions alternate between columns 2 and 0 on each call.
				if (view.getFrameIndex(spriteIndex) % 3 == 2) {
					view.setFrameIndex(facing[unitIndex] * 3, spriteIndex);
				} else {
					view.setFrameIndex(facing[unitIndex] * 3 + 2, spriteIndex);
				}
		}
	}

	/**
	 * Draws the unit at its sprite offset plus the camera, then any hit flash, and does nothing
	 * while facing is -1.
	 */
	public void render(Graphics g, int unitIndex) {
		if (facing[unitIndex] == -1) {
			return;
		}
		int spriteIndex = unitIndex;
		if (world.specialMode && kind[unitIndex] == -1) {
			spriteIndex = 2;
		}
		view.draw(g, spriteIndex, view.getFrameIndex(spriteIndex),
				view.getOffsetX(spriteIndex) + world.cameraX,
				view.getOffsetY(spriteIndex) + world.cameraY);
		// Flash frame is 5 - frames, so a countdown started at 3 shows frames 2, 3 and 4; squads
		// with bit 128 set in side draw it 13 pixels lower.
		if (frames[unitIndex] % 4 != 0) {
			if ((side & 128) != 0) {
				world.effectSprite.draw(g, 0, 5 - frames[unitIndex],
						view.getOffsetX(spriteIndex) + 12 + world.cameraX,
						view.getOffsetY(spriteIndex) + 26 + world.cameraY);
			} else {
				world.effectSprite.draw(g, 0, 5 - frames[unitIndex],
						view.getOffsetX(spriteIndex) + 12 + world.cameraX,
						view.getOffsetY(spriteIndex) + 13 + world.cameraY);
			}
			frames[unitIndex]--;
			// When a defeated unit's flash ends, its record kind is set to 1, which update and
			// strikes then treat as gone.
			if (frames[unitIndex] % 4 == 0 && action[unitIndex] == -1) {
				byte cellX = posX[unitIndex];
				byte cellY = posY[unitIndex];
				byte cellZ = posZ[unitIndex];
				int typeOffset = (world.cellData[world.grid[cellX * sizeY * sizeZ + cellY * sizeZ + cellZ] * 10 + 9]
						& 255) << 8
						| world.cellData[world.grid[cellX * sizeY * sizeZ + cellY * sizeZ + cellZ] * 10 + 8] & 255;
				int dataOffset = world.objectOffsets[typeOffset];
				world.setKind(dataOffset, 1);
			}
		}
	}
}
