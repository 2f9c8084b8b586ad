/*
 * Runs one world object whose behaviour is picked by its type byte and stepped by its phase byte.
 * The constructor reads a short[] record. Each tick, update moves the object, changes its phase,
 * and acts directly on world.player or world.enemies: it pushes, drags, knocks back or strikes
 * them. render then draws animSet/animId/frame through SceneRenderer.drawLayout. setPhase and
 * advanceAnimation share frameIndex, which walks the rows of SpriteData.animations.
 */
import javax.microedition.lcdui.Graphics;

public final class Actor {
	public GameWorld world;

	public byte type, layer, phase;

	public boolean dead, facingLeft;

	/**
	 * frameIndex is the next entry that advanceAnimation will read, and frame holds the value read
	 * from that entry.
	 */
	private byte animSet, animId, frame, frameIndex;

	/**
	 * originX keeps the starting x, and type 0 patrols between originX and originX + range.
	 */
	public short originX, x, y, width, height, range;

	/**
	 * Type 12 starts with 10 and moves to phase 4 once the count goes below zero, so it takes 11
	 * qualifying hits.
	 */
	private byte hits;

	public byte speed, verticalSpeed;

	public int counter = 0;
	
	/**
	 * Record layout: [0] type, [1] animSet, [2] x, [3] y, [4] range, [5] speed, [6] verticalSpeed,
	 * [7] direction, where 0 means facing left.
	 */
	public Actor(GameWorld world, short[] data) {
		this.world = world;

		type = (byte)data[0];
		// This must run before x is set, because x adds width; for example, type 0 with data[2] =
		// 100 starts at x = 136.
		initSize();

		animSet = (byte)data[1];

		x = (short)(data[2] + width);
		y = data[3];
		range = data[4];
		
		speed = (byte)data[5];
		verticalSpeed = (byte)data[6];
		
		facingLeft = data[7] == 0;
		originX = x;
		dead = false;
		// Types 0 and 1 do nothing in phase 0, and no code in this class moves them out of it.
		setPhase(0, 0);
		
		counter = 0;
		hits = 10;
		
		setLayer(type);
	}
	
	public final void update() {
		if(dead)
			return;
		
		switch(type) {
			// Boxes are centred on x with their bottom at y; the player box is 24 by 40, centred
			// on player.x with its bottom at player.y.
			case 0:
				animId = 0;
				frame = 0;
				
				switch(phase) {
					case 0:
						break;
					case 1:
						if(x >= originX + range) {
							facingLeft = true;
						} else if(x <= originX) {
							facingLeft = false;
						}
						
						counter = 0;
						setPhase(2, 0);
						break;
					case 2:
						// The overlap check runs after each step, so the player rides along with
						// the actor.
						if(x <= originX + range && !facingLeft) {
							x += speed;
							y += verticalSpeed;
							
							if(SceneRenderer.intersects(x - (width >> 1), y - height, width, height, world.player.x - 12, world.player.y - 40, 24, 40)) {
								world.player.x += speed;
							}
						} else if(x >= originX && facingLeft) {
							x -= speed;
							y += verticalSpeed;
							
							if(SceneRenderer.intersects(x - (width >> 1), y - height, width, height, world.player.x - 12, world.player.y - 40, 24, 40)) {
								world.player.x -= speed;
							}
						} else {
							// The counter was zeroed in phase 1, so this strike fires only on the
							// second tick past an end; later ticks do nothing.
							if(++counter == 2) {
								if(SceneRenderer.intersects(x - (width >> 1), y - height, width, height, world.player.x - 12, world.player.y - 40, 24, 40)) {
									world.player.facingLeft = facingLeft;
									world.player.facing = 6;
									world.player.setState(16);
								}
							}
						}
						
						break;
				}
				
				break;
			case 1:
				animId = 0;
				frame = 0;
				
				switch(phase) {
					case 0:
						break;
					case 1:
						// The drop starts on the sixth tick of phase 1, then falls 6 pixels per
						// tick until the actor leaves the camera.
						if(++counter > 5) {
							y += 6;
							if(!SceneRenderer.isNearCamera(x, y))
								dead = true;
						}
						
						break;
				}

				break;
			case 2:
				animId = 0;
				frame = 0;
				
				x = (short)(facingLeft ? x - speed : x + speed);
				
				// Horizontal motion starts at once, and vertical motion joins from the fifth tick;
				// entering a blocked cell kills the actor.
				if(++counter >= 5) {
					y += verticalSpeed;
				}
				
				if(!GameMap.isOpen(x, y)) {
					dead = true;
					return;
				}
				
				break;
			case 3:
				animId = 0;
				advanceAnimation(-1, 0);
				break;
			case 4:
				x = (short)(facingLeft ? x - speed : x + speed);
				
				animId = 0;
				frame = 0;
				
				checkHits();
				break;
			case 5:
				switch(phase) {
					case 0:
						animId = 0;
						frame = 0;
						
						// The trigger is strict: both distances must be under 128.
						if(Math.abs(x - world.player.x) < 128 && Math.abs(y - world.player.y) < 128) {
							setPhase(1, 0);
						}
						break;
					case 1:
						animId = 0;
						advanceAnimation(-1, 0);
						
						x = (short)(facingLeft ? x - speed : x + speed);
						y += verticalSpeed;
						
						pushPlayer(3);
						break;
					// pushPlayer enters this phase; a negative speed set there reverses the
					// direction of travel.
					case 4:
						animId = 0;
						advanceAnimation(-1, 0);
						
						x = (short)(facingLeft ? x - speed : x + speed);
						y += verticalSpeed;
						
						if(!SceneRenderer.isNearCamera(x, y))
							dead = true;
						break;
				}
				
				break;
			case 7:
				switch(phase) {
					case 0:
						// Phase 0 counts ticks while its animation loops; phase 1 plays animation
						// 1 once and then returns to phase 0.
						counter++;
						animId = 0;
						advanceAnimation(-1, 0);
						break;
					case 1:
						counter = 0;
						animId = 1;
						advanceAnimation(0, 0);
						break;
				}
				
				break;
			case 8:
				switch(phase) {
					case 0:
						animId = 0;
						frame = 0;
						
						// The actor triggers only when the player is in state 21, within 96 pixels
						// horizontally and less than height vertically; it then faces the player.
						if(Math.abs(x - world.player.x) < 96 && Math.abs(y - world.player.y) < height && world.player.state == 21) {
							facingLeft = (x - world.player.x > 0);
							setPhase(1, 0);
						}
						break;
					case 1:
						animId = 0;
						// Passing -100 holds the last frame. The check below compares the frame
						// value with 3, not the index; until then the actor drifts 2 pixels back
						// and rises 2 pixels per tick.
						advanceAnimation(-100, 0);
						
						if(frame >= 3) {
							x += (facingLeft ? -speed : speed);
						} else {
							x += (facingLeft ? 2 : -2);
							y -= 2;
						}
						
						if(!SceneRenderer.isNearCamera(x, y))
							dead = true;
						break;
				}
				
				break;
			case 9:
				x = world.player.x;
				y = (short)(world.player.y+10);
				break;
			case 10:
				dragPlayer();
				
				x += speed;
				y += verticalSpeed;
				
				if(!SceneRenderer.isNearCamera(x, y))
					dead = true;
				
				break;
			case 12:
				switch(phase) {
					case 0:
						// The player must be 1 to 99 pixels to the left and 1 to 147 pixels below.
						// For example, dx = 80 and dy = 96 give speed 4 and verticalSpeed 12,
						// while dx below 48 makes speed negative.
						if(x - world.player.x > 0 && x - world.player.x < 100 && world.player.y - y > 0 && world.player.y - y < 148) {
							setPhase(1, 0);
							
							speed = (byte)((Math.abs(x - world.player.x) - 48) / 8);
							verticalSpeed = (byte)(Math.abs(world.player.y - y) / 8);
						}
						
						animId = 0;
						break;
					case 1:
						y += verticalSpeed;
						x -= speed;
						
						// The counter is still 0 here, so the actor makes 7 steps, for example 28
						// pixels left when speed is 4.
						if(++counter >= 7) {
							setPhase(2, 0);
							counter = 0;
						}
						
						animId = 0;
						break;
					case 2:
						if(GameMap.isOpen(x, y + verticalSpeed)) {
							y += verticalSpeed;
						} else {
							// Snaps y down to a multiple of 16; for example, 105 + 12 = 117
							// becomes 112.
							y = (short)((y + verticalSpeed) / 16 * 16);
							setPhase(3, 0);
						}
						
						animId = 0;
						break;
					case 3:
						animId = 0;
						checkPlayerHit();
						break;
					case 4:
						animId = 1;
						advanceAnimation(-100, 0);
						// The counter was zeroed when phase 2 began, so the actor dies on the
						// sixth tick.
						if(++counter > 5)
							dead = true;
						break;
				}
				
				break;
			case 13:
			case 17:
				switch(phase) {
				case 0:
					// The player must be within 128 pixels horizontally and between 1 and 127
					// pixels below.
					if(Math.abs(x - world.player.x) < 128 && world.player.y - y > 0 && world.player.y - y < 128) {
						setPhase(1, 0);
					}
					break;
				case 1:
					x = (short)(facingLeft ? x - speed : x + speed);
					
					if(!SceneRenderer.isNearCamera(x, y))
						dead = true;
					break;
				}
				
				break;
			case 16:
				{
					animId = 0;
					frame = 0;
					
					x = (short)(facingLeft ? x - speed : x + speed);
					y += verticalSpeed;
					
					// The map check runs first, so an actor hitting a wall dies before it can
					// strike.
					if(!GameMap.isOpen(x, y)) {
						dead = true;
						return;
					}
					
					if(SceneRenderer.intersects(x - (width >> 1), y - height, width, height, world.player.x - 12, world.player.y - 40, 24, 40)) { // player
						world.player.setState(11);
						world.player.x += (facingLeft ? -5 : 5);
					}
				}
				
				break;
		}
	}
	
	public final void render(Graphics g) {
		if(dead)
			return;

		// Types 0 and 3 always pass true as the last argument, and type 17 always passes false.
		if(type == 0 || type == 3) {
			SceneRenderer.drawLayout(g, animSet, animId, frame, x, y, true);
		} else if(type == 17) {
			SceneRenderer.drawLayout(g, animSet, animId, frame, x, y, false);
		} else {
			SceneRenderer.drawLayout(g, animSet, animId, frame, x, y, facingLeft);
		}
	}

	public final void setPhase(int phase, int animId) {
		// The counter is not reset here, so callers zero it themselves where it matters.
		frameIndex = 0;
		frame = 0;
		this.phase = (byte)phase;
		this.animId = (byte)animId;
	}

	/**
	 * Reads the entry at frameIndex, then advances. With 4 entries, ticks one to four show indices
	 * 0 to 3, and the fifth tick reaches the end. A nextPhase of 0 or more then calls setPhase,
	 * which leaves frame at 0.
	 */
	private final void advanceAnimation(int nextPhase, int nextAnimId) {
		if(frameIndex >= SpriteData.animations[animSet][animId].length) {
			if(nextPhase >= 0) {
				frameIndex = 0;
				frame = SpriteData.animations[animSet][animId][frameIndex];
				
				setPhase(nextPhase, nextAnimId);
				return;
			} else {
				// -1 loops the animation; any other negative value holds the last frame
				switch(nextPhase) {
					case -1:
						frameIndex = 0;
						break;
					default:
						return;
				}
			}
		}

		frame = SpriteData.animations[animSet][animId][frameIndex];
		frameIndex++;
	}
	
	private void initSize() {
		switch(type) {
			case 0:
				width = 36;
				height = 20;
				break;
			case 1:
				width = 16;
				height = 11;
				break;
			case 3:
				width = 18;
				height = 22;
				break;
			case 7:
				width = 28;
				height = 32;
				break;
			case 8:
				width = 26;
				height = 38;
				break;
			case 11:
				width = 70;
				height = 10;
				break;
			case 12:
				width = 33;
				height = 72;
				break;
			case 100:
				width = 69;
				height = 10;
				break;
			case 101:
				width = 16;
				height = 8;
				break;
			// Any type not listed gets a box of 0 by 0.
			default:
				width = height = 0;
				break;
		}
	}
	
	/**
	 * The actor dies off camera. Otherwise every on-screen enemy whose box overlaps gets
	 * setState(11, 2), and on level 8 its health is zeroed first.
	 */
	private void checkHits() {
		if(!SceneRenderer.isNearCamera(x, y))
			dead = true;
		if(!dead && world.enemies != null) {
			for(int i = 0; i < world.enemies.length; i++) {
				if(SceneRenderer.isOnScreen(world.enemies[i])
						&& SceneRenderer.intersects(world.enemies[i].posX - (world.enemies[i].width >> 1), world.enemies[i].posY - world.enemies[i].height, world.enemies[i].width, world.enemies[i].height, x - (width >> 1), y - height, width, height)) {
					if(GameWorld.level == 8)
						world.enemies[i].health = 0;
					world.enemies[i].setState(11, 2);
				}
			}
		}
	}

	/**
	 * Only type 8 gets a layer of 0; every other type gets 100.
	 */
	private final void setLayer(byte actorType) {
		switch(actorType) {
			case 8:
				layer = 0;
				break;
			default:
				layer = 100;
				break;
		}
	}
	
	/**
	 * In state 8, the player bounces the actor back with speed -5. In state 20 facing the actor,
	 * the player stops it with speed 0. Either way the actor enters phase 4.
	 */
	private final void pushPlayer(int forwardDir) {
		if(!SceneRenderer.isNearCamera(x, y))
			dead = true;
		
		if(!dead && SceneRenderer.intersects(world.player.x - 12, world.player.y - 40, 24, 40, x - (width >> 1), y - height, width, height)) {
			if(world.player.state == 8) {
				speed = -5;
				verticalSpeed = 10;
				
				setPhase(4, 0);
				return;
			} else if(world.player.state == 20
					&& ((world.player.facingLeft && !facingLeft) || (!world.player.facingLeft && facingLeft))) {
				world.player.x += (facingLeft ? -5 : 5);
				
				speed = 0;
				verticalSpeed = 10;
				
				setPhase(4, 0);
				return;
			}
			
			world.player.x += (facingLeft ? -forwardDir : forwardDir);
			
			// These two lines keep player.x from exceeding cameraX + 116 or dropping below
			// cameraX. For example, cameraX + 120 gives min(+132, +128) = +128, then max(+116, +0)
			// = +116, while cameraX - 20 ends at cameraX.
			world.player.x = (short)Math.min(world.player.x + 12, GameMap.cameraX + 128);
			world.player.x = (short)Math.max(world.player.x - 12, GameMap.cameraX);
			world.player.setState(11);
		}
	}
	
	/**
	 * Used by type 10; the camera check runs afterwards in update.
	 */
	private final void dragPlayer() {
		if(!dead && SceneRenderer.intersects(world.player.x - 12, world.player.y - 40, 24, 40, x - (width >> 1), y - height, width, height)) {
			// In state 20, a player facing the actor kills it and is nudged 5 pixels; otherwise
			// the player moves by speed, clamped to cameraX through cameraX + 128.
			if(world.player.state == 20
					&& ((world.player.facingLeft && world.player.x - x > 0) || (!world.player.facingLeft && world.player.x - x < 0))) {
				dead = true;
				
				world.player.x += (facingLeft ? -5 : 5);
				return;
			}
			
			world.player.x += speed;
			
			world.player.x = (short)Math.min(world.player.x, GameMap.cameraX + 128);
			world.player.x = (short)Math.max(world.player.x, GameMap.cameraX);
			world.player.setState(11);
		}
	}

	private final void checkPlayerHit() {
		// The hit box is refreshed before hitX, hitY, hitW and hitH are read.
		world.player.updateHitBox();

		if(SceneRenderer.intersects(world.player.hitX, world.player.hitY, world.player.hitW, world.player.hitH,
				x - (width >> 1), y - height, width, height)) {
			// Only states 18, 8 and 17 reduce hits; in other states, an overlap only checks
			// whether the count is already below zero.
			if(world.player.state == 18
					|| world.player.state == 8
					|| world.player.state == 17) {
				hits--;
			}
			
			if(hits < 0) {
				setPhase(4, 0);
			}
		}
	}
}
