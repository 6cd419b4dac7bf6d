import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;

public final class GameScreen extends GameCanvas implements Runnable {
   private static int[] rgbBuffer;
   private static int imageWidth;
   private static int imageHeight;
   private static boolean imageReady;
   private static byte[] iendTag="IEND".getBytes();
   private static byte[] idatTag="IDAT".getBytes();
   private static boolean paused=false;
   private static int bufferPos;
   private static byte[] resourceBuffer=new byte[273383];
   private static int resourceLength;
   private static int currentTime;
   private static int frameDelta;
   private static int keyState;
   private static byte[] saveData;
   private static short[] gameState;
   private static int[] resourceOffsets;
   private static boolean canvasShown;
   private static boolean gameRunning;
   private static String[] Text=new String[265];
   private static Graphics canvas;
   private static boolean repaintNeeded;
   private static boolean fullRedraw;
   private static int screenWidth;
   private static int screenHeight;
   private static int keyCode;
   private static int keyRepeat;
   private static int transitionMode;
   private static int frameCount;
   private static boolean softLeftPressed;
   private static boolean softRightPressed;
   private static boolean firePressed;
   private static int menuIndex;
   private static int menuCount;
   private static int menuScroll;
   private static boolean menuOpen;
   private static int menuOffset;
   private static boolean dialogOpen;
   private static int dialogLine;
   private static short[] textLayout=new short[80];
   private static int displayedStage;
   private static byte[] soundData;
   private static boolean screenChanged;
   private static int[] tileColors;
   private static int creditsPhase;
   private static int screenState;
   private static int screenParam;
   private static short[] sinTable;
   private static short[] cosTable;
   private static int selectedStage;
   private static int stageCursor;
   private static short previousRating;
   private static int savedScreenState;
   private static int savedScreenParam;
   private static int[] activeEffects;
   private static int[] effectBuffer;
   private static int effectFrame;
   private static int effectLayer;
   private static int effectCount;
   private static int[] indicators;
   private static short[] ebuffer;
   private static int levelScore;
   private static int levelTime;
   private static int entryBase;
   private static int bufferIndex;
   private static int indicatorMode;
   private static int indicatorTimer;
   private static boolean effectsActive;
   private static int collectedCount;
   private static int damageCount;
   private static short[] fbuffer;
   private static int scrollAccel;
   private static int scrollSpeedMax;
   private static int scrollStepFactor;
   private static int scrollStepMax;
   private static int viewMaxX;
   private static int viewMaxY;
   private static int viewMinX;
   private static int viewMinY;
   private static int viewOffsetX;
   private static int viewOffsetY;
   private static int scrollSpeed;
   private static int scrollBoostX;
   private static int scrollBoostY;
   private static int scrollStep;
   private static int scrollDecayX;
   private static int scrollDecayY;
   private static int cursorMaxX;
   private static int cursorMaxY;
   private static int cursorMinX;
   private static int cursorMinY;
   private static int cursorX;
   private static int cursorY;
   private static int viewWidth;
   private static int viewHeight;
   private static int viewLeft;
   private static int viewTop;
   private static int screenCenterX;
   private static int screenCenterY;
   private static int cameraX;
   private static int cameraY;
   private static int mapWidth;
   private static int mapHeight;
   private static int cursorFrame;
   private static int scrollDirections;
   private static int scrollStartTime;
   private static int highlightState;
   private static int highlightTarget;
   private static int highlightTime;
   private static boolean cursorHighlighted;
   private static boolean levelFinished;
   private static boolean inputLocked;
   private static boolean topicShown;
   private static int topicsList;
   private static String messageText;
   private static int currentScreen;
   private static int previousScreen;
   private static int nextScreen;
   private static boolean newStarEarned;

   private static void updateUnits() {
      // Mode resets to 0 once more than 40000 time units have accumulated since the last setMode;
      // setMode clears the timer.
      if ((indicatorTimer+=frameDelta)>40000)
         setMode(0);

      tickAnimation();

      // Mode 1: frame chosen by the distance between cursor and target
      if (indicatorMode==1) {
         // Indicators are records of 7 ints; field 0 is an entry id, field 5 the displayed value,
         // where -1 means inactive.
         for(int unit=0;unit<=indicators.length-7;unit+=7) {
            if (indicators[unit+5] != -1) {
               int offset=findEntryOffset(indicators[unit]-entryBase);

               // Records in ebuffer are 9 shorts: id, x, y, ?, kind, subtype, flags, width,
               // height. Kind 9 measures to the nearest matching entry with flag bit 2 set instead
               // of to itself.
               if (ebuffer[offset+4] == 9) {
                  short kind=ebuffer[offset+5];
                  // Starting value larger than any reachable distance, so the first match always
                  // replaces it.
                  int nearest = 16777215;

                  for (int other=0;other<ebuffer.length;other+=9)  {
                     if (ebuffer[other+4] == 9 && kind == ebuffer[other+5] && (ebuffer[other+6]&2)!=0) {
                        int centerX = ebuffer[other+1]+(ebuffer[other+7]>>1);
                        int centerY = ebuffer[other+2]+(ebuffer[other+8]>>1);
                        int dist;
                        // Cursor coordinates are 24.8 fixed point in screen space; shifting by 8
                        // and subtracting the camera gives map pixels, the same space as entry
                        // positions.
                        if ((dist=distance(centerX-((cursorX>>8)-cameraX),centerY-((cursorY>>8)-cameraY)))<nearest)
                           nearest=dist;
                     }
                  }
                  indicators[unit+5]=mapTimeToIndex(nearest);
               } else {
                  int centerX = ebuffer[offset+1]+(ebuffer[offset+7]>>1);
                  int centerY = ebuffer[offset+2]+(ebuffer[offset+8]>>1);
                  int dx = centerX-((cursorX>>8)-cameraX);
                  int dy = centerY-((cursorY>>8)-cameraY);
                  indicators[unit+5]=mapTimeToIndex(distance(dx,dy));
               }
            }
         }
         return;
      }
      // Mode 2: angle from the first active unit's target to the cursor
      if (indicatorMode == 2) {
         for(int unit=0;unit<indicators.length;unit+=7) {
            if (indicators[unit+5] != -1) {
               int offset=findEntryOffset(indicators[unit]-entryBase);

               if (ebuffer[offset+4]==9)
                  offset=findNearestEntry(ebuffer[offset+5]);

               int centerX=ebuffer[offset+1]+(ebuffer[offset+7]>>1);
               int centerY=ebuffer[offset+2]+(ebuffer[offset+8]>>1);
               int dx=(cursorX>>8)-cameraX-centerX;
               int dy=(cursorY>>8)-cameraY-centerY;
               int dist=distance(dx,dy);
               // Keeps the divisions below from failing when the cursor sits on the target's
               // center.
               if (dist==0)
                  dist=1;
               // dx*dist<<7 divided by dist leaves dx<<7, so this is dx*16384/dist: the x
               // component of the unit vector in fixed point with 16384 as 1.0. For dx=3, dy=4,
               // dist=5 it gives 9830.
               int cosine=(((dx*dist<<7)/dist)<<7)/dist;
               int bestDiff=Integer.MAX_VALUE;
               int bestAngle=0;

               for(int angle=0;angle<512;angle++) {
                  int diff;
                  // Index (angle+128)&0x1ff reads sinTable a quarter turn ahead, treating sinTable
                  // as 512 steps per full circle; the loop keeps the angle whose entry is closest
                  // to the cosine value.
                  if ((diff=abs(sinTable[(angle & 0x1ff)+128 & 0x1ff]-cosine))<bestDiff) {
                     bestDiff=diff;
                     bestAngle=angle;
                  }
               }
               indicators[unit+5]=bestAngle;
               // Matching the cosine alone cannot tell the upper half from the lower, so a
               // positive dy reflects the angle to 512 minus it.
               if (dy>0)
                  indicators[unit+5]=256+(256-indicators[unit+5]);
               // Only the first unit with an active indicator gets an angle; the rest keep their
               // old value.
               return;
            }
         }
      }
   }

   private static int mapTimeToIndex(int dist) {
      // Distances of 58 and above fall into nine bands whose width comes from the field at index 7
      // of the first ebuffer record. If that value is below 67, step is 0 and the division below
      // throws.
      int step=(ebuffer[7]-58)/9;
      if (dist<58)
         return dist/11+1117;
      else {
         int level;
         // Bands are capped at 9, so results run from 1121 to 1130; for step 20 and dist 100 the
         // level is 5, giving 1126.
         return 1130-(9-((level=dist/step)>9?9:level));
      }
   }

   private static int findNearestEntry(int kind) {
      int nearest = 16777215;
      int found = -1;

      for(int off=0;off<ebuffer.length;off+=9) {
         if (ebuffer[off+4]==9&&kind==ebuffer[off+5]&&(ebuffer[off+6]&2)!=0) {
            int centerX=ebuffer[off+1]+(ebuffer[off+7]>>1);
            int centerY=ebuffer[off+2]+(ebuffer[off+8]>>1);
            int dist;
            if ((dist=distance(centerX-((cursorX>>8)-cameraX),centerY-((cursorY>>8)-cameraY)))<nearest) {
               nearest=dist;
               found=off;
            }
         }
      }
      // Returns -1 when no entry matches. updateUnits then reads ebuffer at negative offsets.
      return found;
   }

   private static boolean setMode(int mode) {
      indicatorTimer=0;
      indicatorMode=mode;
      if (mode!=0) {
         for(int unit=0;unit<indicators.length;unit+=7) {
            if (indicators[unit] != -1)
               indicators[unit+5] = mode;
         }
      }
      // Refreshes the indicator values right away, so new modes show without waiting a frame.
      // updateUnits can call setMode(0), which calls updateUnits again; because the timer is
      // cleared first, this goes only one level deep.
      updateUnits();
      return true;
   }

   private static int getEntryIndexByType(int index) {
      return indexOfType(ebuffer[index*9]);
   }

   /**
    * The argument is an fbuffer record index. The result is the ebuffer offset of the first
    * targetable entry with that record's id, or -1.
    */
   private static int findEntryOffset(int type32) {
      for(int off=0;off<=ebuffer.length-9;off+=9)
         if (isTargetable(off)&&ebuffer[off]==fbuffer[type32*9])
            return off;
      return -1;
   }

   /* Returns the record index of the first entry in fbuffer with the given type,
      or -1 if there is none. */
   private static int indexOfType(int type) {
      for(int off=0;off<=fbuffer.length-9;off+=9) {
         if(fbuffer[off]==type)
            return off/9;
      }
      return -1;
   }

   private static void resetCamera() {
      cursorFrame=1110;
      // Starts the view in the middle of the map: map size times 256 in 24.8 fixed point, halved.
      viewOffsetX=mapWidth<<7;
      viewOffsetY=mapHeight<<7;
      scrollBoostX=0;
      scrollBoostY=0;
      highlightTarget=0;
      highlightState=0;
      highlightTime=0;
      cursorHighlighted=false;
      // Save slot 8 selects the mode. Mode 2 scrolls with roughly half the acceleration and cap.
      if (saveData[8]==2) {
         scrollAccel=450;
         scrollSpeedMax=1500;
         scrollStepFactor=6;
         scrollStepMax=75;
      } else {
         scrollAccel=900;
         scrollSpeedMax=3600;
         scrollStepFactor=15;
         scrollStepMax=192;
      }

      screenCenterX=viewLeft+(viewWidth>>1);
      screenCenterY=viewTop+(viewHeight>>1);
      scrollDirections=0;
      scrollStartTime=currentTime;
      // The view-offset limits keep the screen center at least half a view inside each map edge;
      // all are 24.8 fixed point.
      viewMaxX=mapWidth-screenCenterX+viewLeft<<8;
      viewMaxY=mapHeight-screenCenterY+viewTop<<8;
      viewMinX=screenCenterX-viewLeft<<8;
      viewMinY=screenCenterY-viewTop<<8;
      cursorMinX=viewLeft<<8;
      cursorMaxX=viewLeft+viewWidth<<8;
      cursorMinY=viewTop<<8;
      cursorMaxY=viewTop+viewHeight<<8;
      cursorX=screenCenterX<<8;
      cursorY=screenCenterY<<8;
      updateCamera();
   }

   private static boolean updateCamera() {
      // Per-frame speed scales with the elapsed frameDelta, then is capped so a long frame cannot
      // jump the camera.
      scrollSpeed=(scrollSpeed=frameDelta*scrollAccel>>5)>scrollSpeedMax?scrollSpeedMax:scrollSpeed;
      scrollStep=(scrollStep=frameDelta*scrollStepFactor>>4)>scrollStepMax?scrollStepMax:scrollStep;

      // Held directions start scrolling only after more than 10 time units, so a short tap does
      // not scroll.
      if (scrollDirections>0&&currentTime-scrollStartTime>10)
         moveCamera(scrollDirections);

      if (scrollDecayX!=0) {
         // After release, decay grows each frame until it cancels speed plus boost. Then the axis
         // stops and its direction bits clear.
         scrollDecayX+=scrollStep<<2;
         if (scrollSpeed+scrollBoostX<=scrollDecayX) {
            scrollDecayX=0;
            scrollBoostX=0;
            if ((scrollDirections&1)!=0)
               scrollDirections&=0xfe;
            if ((scrollDirections&2)!=0)
               scrollDirections&=0xfd;
         }
      }
      if (scrollDecayY!=0) {
         scrollDecayY+=scrollStep<<2;
         if (scrollSpeed+scrollBoostY<=scrollDecayY) {
            scrollDecayY=0;
            scrollBoostY=0;
            scrollDirections=(scrollDirections&0xfb)&0xf7;
         }
      }

      // Clamps to [min, max-1], so the offset stays strictly below the maximum.
      viewOffsetX=(viewOffsetX=viewOffsetX<viewMinX?viewMinX:viewOffsetX)>=viewMaxX?viewMaxX-1:viewOffsetX;
      viewOffsetY=(viewOffsetY=viewOffsetY<viewMinY?viewMinY:viewOffsetY)>=viewMaxY?viewMaxY-1:viewOffsetY;

      cameraX=screenCenterX-(viewOffsetX>>8);
      cameraY=screenCenterY-(viewOffsetY>>8);

      if (cursorHighlighted&&currentTime-highlightTime>3000) {
         cursorHighlighted=false;
         highlightTarget=0;
         cursorFrame=1110;
      }

      return true;
   }

   // Bits of directions: 1 left, 2 right, 4 up, 8 down
   private static void moveCamera(int directions) {
      int stepX=scrollSpeed+scrollBoostX-scrollDecayX;
      int stepY=scrollSpeed+scrollBoostY-scrollDecayY;
      if ((directions&1)!=0) {
         // The cursor moves first. Once it crosses the screen center, the view scrolls instead and
         // the cursor step is undone, unless the view has reached its limit.
         if ((cursorX-=stepX)<screenCenterX<<8&&(viewOffsetX-=stepX)>viewMinX)
            cursorX+=stepX;
         if (viewOffsetX>viewMinX)
            scrollBoostX+=scrollStep;
         cursorX=cursorX<cursorMinX?cursorMinX:cursorX;
      }
      if ((directions&2)!=0) {
         if ((cursorX+=stepX)>screenCenterX<<8&&(viewOffsetX+=stepX)<viewMaxX)
            cursorX-=stepX;
         if (viewOffsetX<viewMaxX)
            scrollBoostX+=scrollStep;
         cursorX=cursorX>cursorMaxX?cursorMaxX:cursorX;
      }
      if ((directions&4)!=0) {
         if ((cursorY-=stepY)<screenCenterY<<8&&(viewOffsetY-=stepY)>viewMinY)
            cursorY+=stepY;
         // Vertical boost grows even at the view limit, unlike the horizontal checks above.
         scrollBoostY+=scrollStep;
         cursorY=cursorY<cursorMinY?cursorMinY:cursorY;
      }
      if ((directions&8)!=0) {
         if ((cursorY+=stepY)>screenCenterY<<8&&(viewOffsetY+=stepY)<viewMaxY)
            cursorY-=stepY;
         scrollBoostY+=scrollStep;
         cursorY=cursorY>cursorMaxY?cursorMaxY:cursorY;
      }
   }

   private static void initLevel() {
      currentScreen=-1;
      previousScreen=-1;

      // 199 is not saved as the return state, so a nested entry keeps the earlier state to
      // restore.
      if (screenState!=199) {
         savedScreenState=screenState;
         savedScreenParam=screenParam;
      }

      gameState[2471]=2;
      loadSoundGroup(1);
      loadStringGroup(3);
      loadFrameGroup(3);

      saveData[40] = saveData[40]<1?(byte)1:saveData[40];
      levelFinished = false;

      effectBuffer=new int[2048];
      effectFrame=210;
      effectLayer=3;
      for(int i=0;i<effectBuffer.length;i+=8)
         effectBuffer[i+5] = 0;
      effectCount=0;

      activeEffects=effectBuffer;
      effectsActive=false;

      bufferIndex=saveData[7];
      loadFrameGroup(4);
      loadStringGroup(4);
      fbuffer=loadShortBlock(resourceOffsets[38],resourceOffsets[39],resourceOffsets[40],(short[])null);
      loadFrameGroup(5+bufferIndex);
      entryBase=187;
      // Each stage has three resourceOffsets entries, starting at 29+(4+stage)*3, that feed
      // loadShortBlock.
      ebuffer=loadShortBlock(resourceOffsets[29+(4+bufferIndex)*3],resourceOffsets[29+((4+bufferIndex)*3+1)],resourceOffsets[29+((4+bufferIndex)*3+2)],(short[])null);
      ebuffer[4]=1;
      ebuffer[5]=fbuffer[5];

      for(int off=9;off<=ebuffer.length-9;off+=9) {
         // indexOfType may return -1. Multiplied by 9 that becomes -9, and the check below skips
         // it.
         int typeOff=indexOfType(ebuffer[off])*9;
         if (typeOff>=0) {
            ebuffer[off+4]=fbuffer[typeOff+4];
            ebuffer[off+5]=fbuffer[typeOff+5];
         }
      }
      indicators=new int[21];
      stopAllSounds();
      setScreen(saveData[8]);
      scrollTo(0);
   }

   private static void saveState() {
      screenState=savedScreenState;
      screenParam=savedScreenParam;
      screenChanged=true;
      levelFinished=true;
   }

   private static void setScreen(int screen) {
      releaseKeys();
      clearTransient();
      previousScreen=currentScreen;
      currentScreen=screen;

      switch(screen) {
         case 0:
            // Coming back from screen 5 keeps the stage and camera as they were.
            if (previousScreen!=5) { commitStage();resetCamera(); }
            addFlag(8);
            return;
         case 1:
            if (previousScreen!=5) { commitStage();resetCamera(); }
            addFlag(16);
            return;
         case 3:
            if (saveData[8]!=0&&saveData[8]!=10) {
               if (saveData[8] == 1) {
                  // The best time is a little-endian short at 105+2*stage. Zero or less means no
                  // time is recorded yet.
                  short best=(short)(saveData[105+(bufferIndex<<1)] & 0xff | saveData[105+(bufferIndex<<1)+1]<<8 & 0xff00);
                  short seconds=(short)(levelTime/1000);
                  String text=replacePlaceholder(Text[179],
                     (seconds/60<10)?("0"+seconds/60):(""+seconds/60),1);
                  showMessage(replacePlaceholder(text,
                     (seconds%60<10)?("0"+seconds%60):(""+seconds%60),2),"");

                  // A new best is stored when it is faster or when none is recorded; each save
                  // writes the options right away.
                  if (seconds<best||best<=0) {
                     saveData[105+(bufferIndex<<1)]=(byte)seconds;
                     saveData[105+(bufferIndex<<1)+1]=(byte)(seconds>>8);
                     saveOptions();
                  }

                  saveData[137+bufferIndex] = (byte) (saveData[137 + bufferIndex] + 1);
                  saveOptions();

                  if(saveData[137 + bufferIndex] > 4)
                     awardBadge(33);
                  if(seconds < 300)
                     awardBadge(38);
                  if(damageCount == 0)
                     awardBadge(31);
                  awardBadge(32);

                  boolean allTimes = true;
                  // Badge 34 needs a recorded time for all eight stages.
                  for(int stage = 0; stage < 8 && allTimes; stage++)
                     if( ((short)(saveData[105 + (stage<<1) + 1]<<8&0xff00 | saveData[105 + (stage<<1)]&0xff)) <= 0 )
                     {
                        allTimes = false;
                     }

                  if(allTimes)
                     awardBadge(34);

                  nextScreen = 7;
                  return;
               }
               break;
            }
            if (damageCount==0) awardBadge(31);
            previousRating=0;
            String rating;
            String icon;
            // Score 15 and above gives a rating of 3, 13 to 14 gives 2, anything lower gives 1.
            if (levelScore>=15) {
               setProgress(saveData[6],saveData[9],3);
               rating=Text[185];
               icon="\u001917:";
            } else if (levelScore>=13) {
               setProgress(saveData[6],saveData[9],2);
               rating=Text[184];
               icon="\u001916:";
            } else {
               setProgress(saveData[6],saveData[9],1);
               rating=Text[183];
               icon="\u001915:";
            }
            showMessage(replacePlaceholder(replacePlaceholder(Text[177],rating,1),icon,2),"");

            if (levelScore>=15) {
               saveData[39]++;
               if (saveData[39]==50) awardBadge(37);
               if (levelTime<10000) awardBadge(30);
            }

            if (!getBadge(saveData[6],saveData[9])) {
               byte stage=saveData[6];
               saveData[stage+13]=(byte)(saveData[stage+13] | 1<<saveData[9]);
               saveOptions();
               newStarEarned=true;
            } else
               newStarEarned=false;

            if (isUnlocked(saveData[6])) {
               if (!isCleared(saveData[6])) {
                  writeOptionInt(29,readOptionInt(29)|1<<saveData[6]);
                  saveOptions();
                  addFlag(4);
                  if (saveData[153+saveData[6]]+collectedCount==0) awardBadge(39);
               }
               if (saveData[12]>0) {
                  nextScreen=7;
                  break;
               }
               // Clearing stage index 7, the eighth, leads to the credits screen.
               if (saveData[6]+1==8) {
                  awardBadge(35);
                  nextScreen=6;
                  break;
               }
               if (saveData[38]<saveData[6]+1) {
                  saveData[38]=(byte)(saveData[6]+1);
                  saveOptions();
                  nextScreen=11;
                  break;
               }
               nextScreen=7;
               break;
            }
            saveData[153+saveData[6]]=(byte)(saveData[153+saveData[6]]+collectedCount);
            saveOptions();
            nextScreen=7;
            return;
        case 4:
            displayedStage=saveData[6];
            showMessage(Text[178],"");
            return;
        case 6:
            creditsPhase=4;
            showMessage(Text[181],"");
            saveData[12]=1;
            saveOptions();
            return;
        case 7:
            displayedStage=saveData[6];
            transitionMode=saveData[8]==1?10:12;
            saveState();
            return;
        case 9:
            topicShown=true;
            // The topic screen shows a message and keeps the current screen unchanged.
            currentScreen=previousScreen;
            String s;
            if (firstSetFlag()==67108864)
               s=replacePlaceholder(Text[88],Text[89+saveData[7]],1);
            else
               s=Text[flagToIndex(firstSetFlag())];
            showMessage(s,"");
            break;
        case 11:
            saveData[6]=(byte)(saveData[6]+1);
            saveData[11]=0;
            saveOptions();
            stageCursor=0;
            displayedStage=saveData[6];
            selectedStage=saveData[6];
            nextScreen=7;
            transitionMode=6;
            saveState();
            return;
        default:
            break;
      }
   }

   // Each stage keeps a 2-bit rating per zone in two bytes of save data
   private static void setProgress(int stage,int zone,int value) {
       // Two bytes at 73+stage hold up to 8 zones of 2 bits each, so neighbouring stages overlap
       // one byte. For zone 2 the mask bits are 4 to 5.
       short progress=(short)((saveData[stage+73]&0xff)|saveData[stage+73+1]<<8);
       previousRating=(short)(progress>>(zone<<1)&3);
       // A rating only ever goes up. previousRating keeps the old value either way.
       if(previousRating>=value)
          return;
       short updated=(short)((short)(progress&(0xffff^3<<(zone<<1)))|value<<(zone<<1));
       saveData[stage+73]=(byte)updated;
       saveData[stage+73+1]=(byte)(updated>>8);
    }

    private static boolean hasFlag(int flag) {
       return (readOptionInt(169)&flag)!=0;
    }

    private static void addFlag(int flag) {
       int flags=readOptionInt(169);
       // These three flags are recorded each time they are added; any other flag is saved once.
       if ((flags&flag)!=0&&flag!=67108864&&flag!=134217728&&flag!=268435456)
          return;
       writeOptionInt(169,flags|flag);
       saveOptions();
       topicsList|=flag;
    }

    private static boolean isEnabled() {
       return !inputLocked;
    }

   private static int firstSetFlag() {
      for(int i=0;i < 30;i++) {
         if ((topicsList & 1<<i)!=0) {
            return 1<<i;
         }
      }
      return 0;
   }

   private static int flagToIndex(int flag) {
      for(int i=0;i<30;i++) {
         // Bit i maps to Text index 56+i. Zero or a flag with several bits set gives 0.
         if(1<<i==flag)
            return i+56;
      }
      return 0;
   }
}
