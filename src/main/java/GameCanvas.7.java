/*
 * Plays scripted crowd scenes with the units of both battle sides, and restores and renders
 * recorded battle frames from a ring buffer. drawScreen is meant to be called once per frame. It
 * keeps its progress between calls in the static scores array and scrollY, so each call moves the
 * chosen scene on by one step and then draws it. loadSnapshot reads one record at playbackEnd back
 * into the 23 entities. It then picks a camera, renders the scene, and overlays a marker line
 * during Battle.phase 6. rewindRing moves playbackEnd back by one record, so calling it before
 * loadSnapshot replays earlier frames.
 */
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.FullCanvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends FullCanvas implements Runnable {

   public static int   screenId;
   public static int   frameCount  = 0;
   public static int   projectedX;
   public static int   projectedY;
   public static float scale;
   public static boolean running = true;
   private static Graphics   graphics;
   public static DirectGraphics directGraphics = null;
   public static String[]    texts;
   public static int   stage;
   private static Image      backgroundImage;
   private static Image      panelImage;
   private static Image      iconImage;
   private static Image      background3;
   /**
    * Sixteen image slots, allocated up front and filled elsewhere.
    */
   private static Image[]     images      = new Image[0x10];
   static Graphics   pauseGraphics;
   private static int  scrollY       = 0;
   private static boolean    loadingDone  = false;
   /**
    * Scratch state that drawScreen keeps across frames. Index 0 is a per-scene step, index 1 a
    * spawned flag for mode 2, and index 11 the mode 2 chosen unit or the mode 3 stage. In mode 3,
    * indices 0 to 9 are also per-unit steps and index 10 is the read position in cellOrder.
    */
   private static int[]      scores        = new int[20];
   private static boolean    initialized2 = false;
   private static final Font defaultFont   = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
   public static float[]     matrix  = new float[16];
   public   static int   phase;
   public   static int   pendingPhase;
   public   static int   menuIndex;
   public   static int   viewWidth = 320;
   public   static int   scrollOffset = 0;
   public   static int   baseY       = 30;
   /**
    * Works out to 238, which is baseY plus 208.
    */
   public   static int   boardBottom = 30 + 208;
   /**
    * Ring buffer of recorded frames, 7361 ints long; every read and rewind wraps at that length.
    */
   private static int[]    recordBuffer   = new int[7361];
   public   static int   playbackStart;
   public   static int   playbackEnd;
   /**
    * Holds one record copied out of recordBuffer: 92 ints, four for each of 23 entities.
    */
   private static int[]    boneMap        = new int[0x5C];
   /**
    * Stays zero until loadSnapshot first sets it to 92, so rewindRing only moves playbackEnd after
    * a snapshot has been loaded.
    */
   private static int              recordSize;
   public static boolean          fieldFlag1  = false;
   public static boolean          fieldFlag2  = false;
   public static int   TAB_HELP     = 0x1;
   /**
    * Team ids read in order by mode 3 of drawScreen; an entry of -1 ends the team parade.
    */
   private static byte[]   cellOrder     = new byte[0x20];
   /**
    * Only its parity is used: odd values end the mode 3 parade after 15 teams, even values after
    * 31.
    */
   private static int              variant        = 0;

   /**
    * Runs one frame of the scripted scene chosen by mode (0 to 5). Unit 0 of each side is switched
    * to sprite 0 during the scene and switched back to sprite 1 at the end. Because of this,
    * anything that draws these units between calls still sees sprite 1.
    */
   private static void drawScreen(int mode) {
      int i;
      for(i = 0; i < 0xb; ++i) {
         Entity leftUnit = Battle.leftSide.units[i];
         Battle.rightSide.units[i].looping = true;
         leftUnit.looping = true;
      }

      Battle.leftSide.units[0].sprite = Sprite.sprites[0];
      Battle.rightSide.units[0].sprite = Sprite.sprites[0];
      // Drawing is limited to the 176 by 208 area before any unit is drawn.
      graphics.setClip(0, 0, 176, 208);
      graphics.clipRect(0, 0, 176, 208);
      byte count = 0;
      switch(mode) {
      case 0:
         count = 11;
         // Modes 0 and 1 place the units only once, while scores[0] is still 0. They lay out a row
         // at x 10, 25, up to 160, with y jittered within 105 to 115.
         if(scores[0] == 0) {
            for(i = 0; i < count; ++i) {
               Battle.leftSide.units[i].flipX = randomRange(0, 1) == 1;
               Battle.leftSide.units[i].setAnimation(95 + randomRange(0, 1), false);
               Battle.leftSide.units[i].screenX = 10 + i * 15;
               Battle.leftSide.units[i].screenY = 110 + randomRange(-5, 5);
            }

            scores[0] = 1;
         }
         break;
      case 1:
         count = 11;
         if(scores[0] == 0) {
            for(i = 0; i < count; ++i) {
               Battle.leftSide.units[i].flipX = randomRange(0, 1) == 1;
               Battle.leftSide.units[i].setAnimation(117 + randomRange(0, 1), false);
               Battle.leftSide.units[i].screenX = 10 + i * 15;
               Battle.leftSide.units[i].screenY = 110 + randomRange(-5, 5);
            }

            scores[0] = 1;
         }
         break;
      case 2:
         count = 11;
         // Mode 2 spawns the units off the right edge, 30 pixels apart plus up to 15 of jitter. It
         // also picks one unit, scores[11] in the range 0 to 10, to act on its own.
         if(scores[1] == 0) {
            for(i = 0; i < count; ++i) {
               Battle.leftSide.units[i].setAnimation(29, true);
               Battle.leftSide.units[i].frameIndex += randomRange(0, 6);
               Battle.leftSide.units[i].flipX = true;
               Battle.leftSide.units[i].screenX = 176 + 30 * (i + 1);
               Battle.leftSide.units[i].screenX += randomRange(0, 15);
               Battle.leftSide.units[i].screenY = 110 + randomRange(-5, 5);
            }

            scores[1] = 1;
            scores[11] = randomRange(0, 10);
         } else {
            for(i = 0; i < count; ++i) {
               if(i != scores[11]) {
                  Battle.leftSide.units[i].screenX -= 4;
               } else {
                  // For the picked unit, scores[0] is a three-step script: walk until x drops
                  // below 88, play animation 115 until it ends, then run off at 6 pixels per frame
                  // while the others walk at 4.
                  switch(scores[0]) {
                  case 0:
                     Battle.leftSide.units[i].screenX -= 4;
                     if(Battle.leftSide.units[i].screenX < 88) {
                        scores[0] = 1;
                     }
                     break;
                  case 1:
                     Battle.leftSide.units[i].setAnimation(115, false);
                     if(Battle.leftSide.units[i].animEnded) {
                        scores[0] = 2;
                     }
                     break;
                  case 2:
                     Battle.leftSide.units[i].setAnimation(89, false);
                     Battle.leftSide.units[i].screenX -= 6;
                  }
               }

               // The scene respawns only when both the last unit and the picked unit are past x
               // -10. This way a slow picked unit is not cut off.
               if(Battle.leftSide.units[10].screenX < -10 && Battle.leftSide.units[scores[11]].screenX < -10) {
                  scores[1] = 0;
                  scores[0] = 0;
               }
            }
         }
         break;
      case 3:
         count = 11;
         // Mode 3 stage 0 sets up a wedge. Even units step upward and odd units downward, by steps
         // that shrink by 6 and 8. For example, y runs 90, 130, 76, 142, 68, 146 for units 0 to 5.
         if(scores[11] == 0) {
            int stepUp = 20;
            int stepDown = 20;
            int offsetUp = 0;
            int offsetDown = 0;

            for(int k = 0; k < count; ++k) {
               Battle.leftSide.units[k].flipX = true;
               if((k & 1) == 0) {
                  offsetUp += stepUp;
                  Battle.leftSide.units[k].screenY = 110 - offsetUp;
                  stepUp -= 6;
               } else {
                  offsetDown += stepDown;
                  Battle.leftSide.units[k].screenY = 110 + offsetDown;
                  stepDown -= 8;
               }

               Battle.leftSide.units[k].screenX = 176 + 15 * k;
               Battle.leftSide.units[k].setAnimation(29, true);
               Battle.leftSide.units[k].frameIndex += randomRange(0, 6);
            }

            scores[11] = 1;
            // The scrolling text below starts at y 180, under the 150 to 185 clip band, and climbs
            // into view.
            scrollY = 180;
            break;
         } else {
            if(scores[11] == 1) {
               for(i = 0; i < count; ++i) {
                  // Each unit's own scores entry drives it. At 0 it walks in until x drops below
                  // 15 plus 15 times its index. From 1 to 11 it counts finished animations. At 12
                  // it walks off.
                  if(scores[i] == 0) {
                     Battle.leftSide.units[i].screenX -= 4;
                     if(Battle.leftSide.units[i].screenX < 15 + 15 * i) {
                        scores[i] = 1;
                     }
                  } else if(scores[i] >= 1 && scores[i] < 12) {
                     byte anim;
                     if((i & 1) == 0) {
                        anim = 113;
                     } else {
                        anim = 115;
                     }

                     Battle.leftSide.units[i].setAnimation(anim, false);
                     Battle.leftSide.units[i].flipX = i < 5;
                     if(Battle.leftSide.units[i].animEnded) {
                        Battle.leftSide.units[i].animEnded = false;
                        ++scores[i];
                     }

                     // Each check draws a fresh random limit between 9 and 11, so the number of
                     // repeats varies from unit to unit.
                     if(scores[i] > randomRange(9, 0xb)) {
                        scores[i] = 12;
                     }
                  } else {
                     Battle.leftSide.units[i].setAnimation(29, false);
                     Battle.leftSide.units[i].flipX = true;
                     Battle.leftSide.units[i].screenX -= 4;
                  }

                  // Reaching stage 2 also clears scores[10]. The team parade then starts reading
                  // cellOrder from index 0.
                  if(Battle.leftSide.units[9].screenX < -40) {
                     scores[11] = 2;

                     for(int j = 0; j < 11; ++j) {
                        scores[j] = 0;
                     }
                  }
               }

               break;
            } else if(scores[11] == 2) {
               byte homeTeam;
               // A -1 in cellOrder skips straight to the finale stage, without drawing anything
               // this frame.
               if((homeTeam = cellOrder[scores[10]]) == -1) {
                  scores[11] = 4;
                  return;
               } else {
                  count = 22;

                  for(i = 0; i < count; ++i) {
                     Battle.sides[i / 11].units[i % 11].setAnimation(29, true);
                     Battle.sides[i / 11].units[i % 11].frameIndex += randomRange(0, 6);
                     Battle.sides[i / 11].units[i % 11].flipX = true;
                     // The 22 units of both sides queue far to the right, 40 pixels apart. For
                     // example, unit 21 starts at x 1056.
                     Battle.sides[i / 11].units[i % 11].screenX = 176 + 40 * (i + 1);
                     Battle.sides[i / 11].units[i % 11].screenY = 110 + randomRange(-25, 25);
                     Battle.sides[i / 11].units[i % 11].frameState = 0;
                     // Bit 4 marks a unit that will stop and perform mid-screen. A unit is marked
                     // only when randomRange(0, 4) returns less than 1.
                     if(randomRange(0, 4) < 1) {
                        Battle.sides[i / 11].units[i % 11].frameState |= 1 << 4;
                     }
                  }

                  loadPlayer(0, homeTeam, 0);
                  loadPlayer(1, cellOrder[scores[10] + 1], 0);
                  scores[10] += 2;
                  ++scores[11];
                  break;
               }
            } else if(scores[11] == 3) {
               count = 22;

               for(i = 0; i < 2; ++i) {
                  boolean allGone = true;

                  for(int j = 0; j < 11; ++j) {
                     // low nibble is the unit's step, the bits above it hold the animation to play
                     switch(Battle.sides[i].units[j].frameState & 15) {
                     case 0:
                        Battle.sides[i].units[j].screenX -= 4;
                        // A marked unit stops at a random x between 20 and 176. Its step becomes
                        // 1, and its high bits are replaced with animation 185 plus up to 4.
                        if((Battle.sides[i].units[j].frameState & 0xfff0) != 0 && Battle.sides[i].units[j].screenX < 20 + randomRange(0, 156)) {
                           ++Battle.sides[i].units[j].frameState;
                           Battle.sides[i].units[j].frameState &= 15;
                           Battle.sides[i].units[j].frameState |= (185 + randomRange(0, 4)) << 4;
                        }
                        break;
                     case 1:
                        Battle.sides[i].units[j].setAnimation(Battle.sides[i].units[j].frameState >> 4, false);
                        ++Battle.sides[i].units[j].frameState;
                        break;
                     case 2:
                        if(Battle.sides[i].units[j].animEnded) {
                           ++Battle.sides[i].units[j].frameState;
                        }
                        break;
                     case 3:
                        Battle.sides[i].units[j].setAnimation(89, false);
                        Battle.sides[i].units[j].screenX -= 6;
                     }

                     if(Battle.sides[i].units[j].screenX > -10) {
                        allGone = false;
                     }
                  }

                  // When every unit of this side is past x -10, the side loads the next team from
                  // cellOrder. It then queues again from x 416 onward.
                  if(allGone) {
                     ++scores[10];
                     loadPlayer(i, cellOrder[scores[10]], 0);

                     for(int j = 0; j < 11; ++j) {
                        Battle.sides[i].units[j].setAnimation(29, true);
                        Battle.sides[i].units[j].frameIndex += randomRange(0, 6);
                        Battle.sides[i].units[j].flipX = true;
                        Battle.sides[i].units[j].screenX = 376 + 40 * (j + 1);
                        Battle.sides[i].units[j].screenY = 110 + randomRange(-25, 25);
                        Battle.sides[i].units[j].frameState = 0;
                        if(randomRange(0, 4) < 1) {
                           Battle.sides[i].units[j].frameState |= 1 << 4;
                        }
                     }

                     // The parade ends after index 31, or after index 15 when variant is odd.
                     // scores[0] is cleared because the finale reuses it as its step.
                     if(scores[10] == 31 - variant % 2 * 16) {
                        scores[0] = 0;
                        ++scores[11];
                        return;
                     }
                  }
               }

               break;
            } else {
               // The finale uses units 1 to 5. Unit 1 walks to the centre, plays animation 147 and
               // runs off, and units 2 to 5 follow once scores[0] reaches 3.
               count = 6;
               if(scores[0] == 0) {
                  for(i = 1; i < count; ++i) {
                     Battle.leftSide.units[i].screenX = 186 + i * 8;
                  }

                  scores[0] = 1;
               } else if(scores[0] == 1) {
                  Battle.leftSide.units[1].setAnimation(29, false);
                  Battle.leftSide.units[1].screenX -= 4;
                  if(Battle.leftSide.units[1].screenX < 88) {
                     scores[0] = 2;
                  }
               } else if(scores[0] == 2) {
                  Battle.leftSide.units[1].setAnimation(147, false);
                  if(Battle.leftSide.units[1].animEnded) {
                     ++scores[0];
                     Battle.leftSide.units[1].animEnded = false;
                  }
               } else {
                  Battle.leftSide.units[1].setAnimation(89, false);
                  Battle.leftSide.units[1].screenX -= 5;
               }

               if(scores[0] >= 3) {
                  for(i = 2; i < count; ++i) {
                     Battle.leftSide.units[i].setAnimation(89, false);
                     Battle.leftSide.units[i].screenX -= 5;
                  }
               }

               // After unit 5 has left the screen, the scene calls recordHistory and switches to
               // screen 125.
               if(Battle.leftSide.units[5].screenX < -10) {
                  recordHistory();
                  setScreen(125);
                  scores[0] = 0;
               }

               break;
            }
         }
      case 4:
      case 5:
         count = 11;
         if(scores[0] == 0) {
            for(i = 0; i < count; ++i) {
               Battle.leftSide.units[i].flipX = randomRange(0, 1) == 1;
               int pick;
               if((pick = randomRange(0, 2)) < 2) {
                  Battle.leftSide.units[i].setAnimation(95 + pick, false);
               } else {
                  Battle.leftSide.units[i].setAnimation(154, false);
               }

               if(i < 8) {
                  Battle.leftSide.units[i].screenX = 25 + i * 15;
                  Battle.leftSide.units[i].screenY = 130 + randomRange(-5, 5);
               } else {
                  // Units 8 to 10 form a short second row at x 65, 85 and 105.
                  Battle.leftSide.units[i].screenX = 85 + 20 * (i - 9);
                  Battle.leftSide.units[i].screenY = 150 + randomRange(-5, 5);
               }

               // Two frame advances at placement keep the units out of step with the ones drawn
               // this frame.
               Battle.leftSide.units[i].advanceFrame();
               Battle.leftSide.units[i].advanceFrame();
            }

            scores[0] = 1;
         }
      }

      // The palette argument is 2 for each side's unit 0. Otherwise it is 0, or the side index in
      // the parade. The finale uses 4 for unit 1 and 3 for the rest, and mode 5 uses 0 for
      // everyone.
      if(mode == 3) {
         if(scores[11] < 2) {
            for(i = 0; i < count; ++i) {
               Battle.leftSide.units[i].advanceFrame();
               Battle.leftSide.units[i].sprite.draw(graphics, Battle.leftSide.units[i].screenX, Battle.leftSide.units[i].screenY, Battle.leftSide.units[i].flipX, Battle.leftSide.units[i].flipY, Battle.leftSide.units[i].frameData, i == 0?2:0);
            }
         } else if(scores[11] < 4) {
            for(i = 0; i < count; ++i) {
               int team = i / 11;
               Battle.sides[i / 11].units[i % 11].advanceFrame();
               Battle.sides[i / 11].units[i % 11].sprite.draw(graphics, Battle.sides[i / 11].units[i % 11].screenX, Battle.sides[i / 11].units[i % 11].screenY, Battle.sides[i / 11].units[i % 11].flipX, Battle.sides[i / 11].units[i % 11].flipY, Battle.sides[i / 11].units[i % 11].frameData, i % 11 == 0?2:team);
            }
         } else {
            for(i = 1; i < count; ++i) {
               int palette = i == 1?4:3;
               Battle.leftSide.units[i].advanceFrame();
               Battle.leftSide.units[i].sprite.draw(graphics, Battle.leftSide.units[i].screenX, Battle.leftSide.units[i].screenY, Battle.leftSide.units[i].flipX, Battle.leftSide.units[i].flipY, Battle.leftSide.units[i].frameData, palette);
            }
         }
      } else {
         for(i = 0; i < count; ++i) {
            Battle.leftSide.units[i].advanceFrame();
            Battle.leftSide.units[i].sprite.draw(graphics, Battle.leftSide.units[i].screenX, Battle.leftSide.units[i].screenY, Battle.leftSide.units[i].flipX, Battle.leftSide.units[i].flipY, Battle.leftSide.units[i].frameData, i == 0 && mode != 5?2:0);
         }
      }

      if(mode == 3) {
         graphics.setFont(defaultFont);
         graphics.setClip(0, 150, 176, 35);
         graphics.clipRect(0, 150, 176, 35);
         graphics.setColor(16777215);
         int lineCount = drawTextLines(texts[191], 88, scrollY, 18, 0, 17);
         // The text block climbs one pixel per frame until its bottom edge reaches y 140. For
         // example, with 5 lines of 18 pixels it stops at scrollY 50. After that, texts[189] is
         // shown at y 160.
         if(scrollY + 18 * lineCount > 140) {
            --scrollY;
         } else {
            graphics.drawString(texts[189], 88, 160, 17);
         }
      }

      Battle.leftSide.units[0].sprite = Sprite.sprites[1];
      Battle.rightSide.units[0].sprite = Sprite.sprites[1];
   }

   // Steps the playback position back by one record in the ring buffer.
   private static void rewindRing() {
      // Assumes recordSize is already set. For example, with playbackEnd at 40 and recordSize 92,
      // the result is -52 plus 7361, which is 7309.
      playbackEnd -= recordSize;
      if(playbackEnd < 0) {
         playbackEnd += 7361;
      }

   }

   /**
    * Restores all 23 entities from the record at playbackEnd and renders that frame. It never
    * moves playbackEnd, so it is called after rewindRing to step backwards through the buffer.
    */
   private static void loadSnapshot() {
      recordSize = 92;
      int i;
      // When the record runs past the end of the buffer, it is copied in two parts. The tail from
      // playbackEnd comes first, then the rest from index 0.
      if(playbackEnd + recordSize < 7361) {
         System.arraycopy(recordBuffer, playbackEnd, boneMap, 0, recordSize);
      } else {
         i = 7361 - playbackEnd;
         System.arraycopy(recordBuffer, playbackEnd, boneMap, 0, i);
         System.arraycopy(recordBuffer, 0, boneMap, i, recordSize - i);
      }

      // four ints per unit: x, y, z and a packed word with animation, frame and flags
      for(i = 0; i < 23; ++i) {
         Entity unit;
         if(i < 11) {
            unit = Battle.leftSide.units[i];
         } else if(i < 22) {
            unit = Battle.rightSide.units[i - 11];
         } else {
            unit = Entity.player;
         }

         unit.posX = boneMap[i * 4 + 0];
         unit.posY = boneMap[i * 4 + 1];
         unit.posZ = boneMap[i * 4 + 2];
         unit.animId = boneMap[i * 4 + 3] & 0xffff;
         // Bits 16 to 23 hold the frame, bit 29 the horizontal flip, and bit 30 picks sprite 1
         // over sprite 0.
         unit.frameIndex = boneMap[i * 4 + 3] >> 16 & 255;
         unit.flipX = (boneMap[i * 4 + 3] >> 29 & 1) == 1;
         // Entity.player keeps its current sprite; only the 22 units have their sprite chosen by
         // the record.
         if(i != 22) {
            unit.sprite = Sprite.sprites[boneMap[i * 4 + 3] >> 30 == 1?1:0];
         }

         // frameData is taken from the low ten bits of the first entry of the restored animation's
         // sequence.
         unit.frameData = unit.sprite.frameSequences[unit.animId][0] & 1023;
         if(i == 22) {
            // For the player, bits 27 and 28 carry two flags. They are cleared again at the end of
            // this method, so they only affect this frame's render.
            fieldFlag1 = (boneMap[i * 4 + 3] >> 27 & 1) == 1;
            fieldFlag2 = (boneMap[i * 4 + 3] >> 28 & 1) == 1;
         }
      }

      int view;
      // A new camera view is picked except when phase is 4. During Battle.phase 6 the view is
      // fixed at 2; otherwise it is chosen at random, along with a random direction.
      if(phase != 4) {
         if(Battle.phase == 6) {
            view = 2;
         } else {
            view = randomRange(0, 2);
         }

         startOrbitView(view, randomRange(0, 1) > 0);
      }

      updateCamera(false);
      sortCarsByDepth();
      renderScene2();
      if(Battle.phase == 6) {
         graphics.setColor(16776960);
         // projectPoint leaves its result in projectedX and projectedY. Each result must therefore
         // be copied out before the next call overwrites it.
         boolean nearVisible = projectPoint(Soldier.rallyX >> 8, 336, matrix);
         int nearX = projectedX;
         int nearY = projectedY;
         boolean farVisible = projectPoint(Soldier.rallyX >> 8, -336, matrix);
         int farX = projectedX;
         int farY = projectedY;
         // Draws the yellow marker line at the rally x position, from z 336 to z -336, with the
         // visibility of each end passed along.
         drawSegment(graphics, nearX, nearY, nearVisible, farX, farY, farVisible);
      }

      renderFrame();
      fieldFlag1 = false;
      fieldFlag2 = false;
   }

}
