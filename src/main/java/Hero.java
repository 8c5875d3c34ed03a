/**
 * One fighter: stats derived from kind and level, a pose state machine advanced once per update,
 * and its drawing.
 */
public final class Hero {

    public static final byte POSE_IDLE = 0;
    public static final byte POSE_WALK = 1;
    public static final byte POSE_PUNCH = 2;
    public static final byte POSE_HURT = 3;
    public static final byte POSE_JUMP = 4;
    public static final byte POSE_DASH = 5;
    public static final byte POSE_BLOCK = 6;
    public static final byte POSE_GUARD = 7;
    public static final byte POSE_SPECIAL = 8;
    public static final byte POSE_TAUNT = 9;
    public static final byte POSE_RECOVER = 10;

    public int x;
    public int y;
    public byte[][] frameSteps;
    public boolean facingRight;
    public int animStep;
    public byte[] frameIndices;
    int drawX;
    int drawY;
    byte frameIndex;
    public static byte prevState;
    static final byte GRAVITY = 40;
    /**
     * Six slots of seven bytes. A slot counts only when byte 0 is non-zero, and gemBonus
     * matches bytes 3 to 5.
     */
    byte[][] equipment=new byte[6][7];
    byte [][] skillSlots=new byte[10][3];
    short [][][] frameTable=new short[3][][];
    public byte kind;
    String name;
    short spriteId;
    short level;

    public byte state;
    int maxHp;
    int hp;
    int maxMp;
    int mp;
    int rangeX;
    int exp;
    int nextLevelExp;
    // Battle stats; the last three are per mille.
    int speed;
    int attack;
    int defense;
    int dodge;
    int critRate;
    int [][] status;

    int baseSpeed;
    int baseHp;
    int baseMp;
    int bodyBottom;
    int baseAttack;
    int baseDefense;
    int baseDodge;
    int baseCritRate;
  
    int speedGrowth;
    int hpGrowth;
    int mpGrowth;
    int hurtY;
    int attackGrowth;
    int defenseGrowth;
    int dodgeGrowth;
    int critRateGrowth;
    int expBase;
    int expGrowth;
    int expReward;
    int goldBase;
    int goldGrowth;
    int goldReward;


    boolean acted=false;
    boolean escaped=false;
    boolean isRetreating=false;

    /**
     * Static, so every Hero shares the scene passed to the most recent constructor.
     */
    public static BattleScene game;
    public static final byte stateIdle=0;
    public static final byte stateRun=1;
    public static final byte stateAttack=2;
    public static final byte FRAME_0=0;
    public static final byte FRAME_1=1;
    public static final byte FRAME_2=2;
    public static final byte FRAME_3=3;
    public static final byte FRAME_4=4;
    public static final byte FRAME_5=5;
    public static final byte FRAME_6=6;
    public static final byte FRAME_7=7;
    public static final byte FRAME_8=8;
    public static final byte FRAME_9=9;
    public static final byte FRAME_10=10;
    
    public static final byte FRAME_11=11;
    public static final byte FRAME_12=12;
    public static final byte FRAME_13=13;
    public static final byte FRAME_14=14;
    public static final byte FRAME_15=15;
    public static final byte FRAME_16=16;
    public static final byte FRAME_17=17;
    public static final byte FRAME_18=18;
    public static final byte ATTACK_GEM=19;
    
    public static final byte FRAME_20=20;
    public static final byte SPEED_GEM=21;
    public static final byte FRAME_22=22;
     public static final byte CRIT_GEM=23;
     public static final byte FRAME_24=24;
     public static final byte DEFENSE_GEM=25;
     public static final byte FRAME_26=26;
     public static final byte DODGE_GEM=27;
     
     /**
      * These repeat the values of ATTACK_GEM to DODGE_GEM and are interchangeable with them.
      */
     public static final byte FRAME_19_ALT=19;
     public static final byte FRAME_21_ALT=21;
     public static final byte FRAME_23_ALT=23;
     public static final byte FRAME_25_ALT=25;
     public static final byte FRAME_27_ALT=27;
     
     public static final byte HP_GEM=29;
     public static final byte MP_GEM=31;
  
    
    int [] hitColors={6684546, 5439347, 4324964, 3407705, 2620751, 1900102};
    byte [] hitOffsets={-1, -1, 1, 1, 0, 0};
  
    
    
    public Hero(BattleScene scene){
        game            = scene;
    }
    
    
    /**
     * Needs at least ten entries. Each stat is base plus growth times level, then scaled by the
     * level bonus; statAtLevel(10, 3) at level 4 gives 22.
     */
    void applyStats(int[] statsArray)
    {
        baseHp         =statsArray[0];
        hpGrowth           =statsArray[1];
        baseAttack          =statsArray[2];
        attackGrowth         =statsArray[3];
        baseSpeed        =statsArray[4];
        speedGrowth           =statsArray[5];
        expBase           =statsArray[6];
        expGrowth           =statsArray[7];
        goldBase           = statsArray[8];
        goldGrowth           =statsArray[9];
        
        
        attack=statAtLevel(baseAttack,attackGrowth);
        speed=statAtLevel(baseSpeed,speedGrowth);
        maxHp=statAtLevel(baseHp,hpGrowth);
        expReward=statAtLevel(expBase,expGrowth);
        goldReward           =statAtLevel(goldBase,goldGrowth);
     
        critRate              =50;
        dodge              =50;
        defense            =200;
        byte level_bonus=computeLevelBonus();
        // Integer tenths: a bonus of 3 turns attack 22 into 22 + 66/10 = 28, and a negative bonus
        // lowers it the same way.
        attack           +=attack*level_bonus/10;
        speed    +=speed*level_bonus/10;
        maxHp           +=maxHp*level_bonus/10;

        // A negative bonus shrinks expReward and goldReward and lowers critRate and dodge by 10 per point
        // and defense by 40, so -5 brings all three to 0. A positive bonus adds 40 per point to
        // each, so +5 gives 250, 250 and 400.
        if(level_bonus<0)
        {
            expReward    +=expReward*level_bonus/10;
            goldReward   +=goldReward*level_bonus/10;
            critRate      +=level_bonus*10;
            dodge+=level_bonus*10;
            defense +=level_bonus*4*10;
        }
        
        else
        {
            critRate   +=level_bonus*4*10;
            dodge   +=level_bonus*4*10;
            defense +=level_bonus*4*10;
        }
        
        spriteId=ImageBank.spriteIds[kind];
        hp=maxHp;
    }
    
 
    
    
    // bonus in [-5, 5] once the level differs from the average by more than 2
    byte computeLevelBonus()
    {
        byte  average           =(byte)game.averagePartyLevel();
        int    diff             =Math.abs(level-average);
        
            // Level 10 against an average of 6 gives 4. A gap of exactly 2 still gives 0, and a
            // gap of 3 jumps straight to 3.
            if((diff-2)>0)
            {
                if(level-average>0)   return (byte)Math.min(level-average, 5);
                else                                         return (byte)Math.max(level-average, -5);
        
            }
        return 0;
    }

    
    public void loadEnemy(byte[] hero){
        kind = hero[0];
        // level must be set before applyStats, since statAtLevel and computeLevelBonus both read it.
        level = hero[1];  
       
          applyStats(ImageBank.baseStats[kind]);
        spriteId = ImageBank.spriteIds[kind];
       
        Painter.getImage(spriteId);
        
        // Kinds below 12 pick a sprite by level tier, level/7 capped at 5: level 20 gives tier 2,
        // and level 35 and above gives tier 5. Higher kinds use extraEnemyNames[kind - 12].
        if(kind < 12){
            name = ImageBank.enemyNames[kind][Math.min(5,(level/7))];
        } else {
            name = ImageBank.extraEnemyNames[kind - 12];
        }
        
        acted=false;
        escaped=false;
        isRetreating=false;      
        status=new int[2][8];
        frameIndex=0;
        setPose((byte)6);
        // Set after setPose, which would otherwise reset animStep to 0.
        animStep = BattleScene.randomUpTo(7);
        
    }
    /**
     * Layout: kind, level, hp, mp, exp, then eight base values. state is assigned
     * directly, so prevState and animStep keep their old values.
     */
    public void loadRole(short[] hero){
        state = 0;
        kind = (byte)hero[0];
        level = (byte)hero[1];  
       
        hp = hero[2];
        mp = hero[3];
        exp =  hero[4];
        baseSpeed = hero[5];
        baseAttack = hero[6];
        baseDefense = hero[7];
        baseDodge = hero[8];
        baseCritRate = hero[9];
        baseHp = hero[10];
        baseMp = hero[11];
        bodyBottom = hero[12];
        // Needs kind, level and the base values already set; it also clamps the restored hp
        // and mp.
        recalcStats();
        spriteId = ImageBank.heroSpriteIds[kind];
        name = ImageBank.heroNames[kind];
    }
    public void resetState(){
        frameIndex = 0;
        setPose((byte)6);
        // Set after setPose, which would otherwise reset animStep to 0.
        animStep = BattleScene.randomUpTo(7);
        acted=false;
        escaped=false;
        isRetreating=false;      
        status=new int[2][8];
        
        // Each table is built once per Hero and then kept. Only kinds 0 to 2 get one, each with
        // seven four-value rows, so drawAlly needs kind below 3 and frameIndex below 7.
        switch(kind){
             case 0: {if(frameTable[kind]==null){
                             frameTable[kind]=new short[][]{
                                {0,5,35,29},
                                {35,5,35,29},
                                {70,5,38,29},
                                {108,0,24,34},
                                {132,5,35,29},
                                {167,18,41,16},
                                {208,6,35,28}
                            };
                  
            }}break;
             case 1: {if(frameTable[kind]==null){
                            frameTable[kind]=new short[][]{
                                {0,0,17,31},
                                {17,0,23,31},
                                {40,0,33,31},
                                {73,0,27,31},
                                {100,0,17,31},
                                {117,12,30,19},
                                {147,1,17,30}
                        
                    };            }}
                          break;
             case 2: {if(frameTable[kind]==null){
                frameTable[kind]=new short[][]{
                                {0,0,34,30},
                                {34,0,42,30},
                                {76,0,48,30},
                                {124,0,37,30},
                               {161,0,34,30},
                                {195,12,44,18},
                                {239,1,34,29}
                                
                    };            }}
                          break;
        
        } 
    }
    
    /**
     * DataTable.readValue of all six slots at this stat index, plus base + growth × level.
     */
    public int equippedStat(int base,int growth, int column){
        int total=0;

        for(int i=0; i<equipment.length; i++){
            total+= DataTable.readValue(equipment[i], column);
        }
    
       
        total+=statAtLevel(base,growth);


        return total;

    
    }
    
    /**
     * Empty slots are skipped. Each of bytes 3 to 5 equal to target or target+1 adds
     * DataTable.propData[target][4], so with target 21, bytes {21, 22, 0} add it twice.
     */
    int gemBonus(int target)
    {
        int count=0;
        
        for(int i=0; i<equipment.length;i++)
        {
            if(equipment[i][0]!=0)
            {
                for(int j=3; j<6; j++)
                {
                    if(equipment[i][j]==target)count+=DataTable.propData[target][4];

                    if(equipment[i][j]==target+1)count+=DataTable.propData[target][4];
                }
        
            }
        }

        return count;
    }
    
    /**
     * Linear in level: base 12 and growth 3 at level 5 give 27.
     */
    public int statAtLevel(int base,int growth)
    {
        return base + growth *level;
    }
    
    
    
    
    /**
     * applyGrowth must run first; the growth values it loads are the second argument of each
     * equippedStat.
     */
    public void recalcStats()
    {
       
        applyGrowth(ImageBank.growthStats[kind]);
        speed   =equippedStat(baseSpeed,speedGrowth,2)+ gemBonus(SPEED_GEM);
        attack       =equippedStat(baseAttack, attackGrowth,3)+ gemBonus(ATTACK_GEM);
        defense   =equippedStat(baseDefense, defenseGrowth,4)+ gemBonus(DEFENSE_GEM);
        dodge     =equippedStat(baseDodge, dodgeGrowth,5)+ gemBonus(DODGE_GEM);
        critRate      =equippedStat(baseCritRate, critRateGrowth,6)+ gemBonus(CRIT_GEM);
        maxHp       =equippedStat(baseHp,hpGrowth,7)+ gemBonus(HP_GEM);
        maxMp       =equippedStat(baseMp, mpGrowth,8)+ gemBonus(MP_GEM);
        rangeX      =equippedStat(bodyBottom,hurtY,9);
        nextLevelExp      =game.expForLevel(level);

        // Only lowers: hp never exceeds the new maxHp and mp never exceeds maxMp; neither
        // is raised.
        hp   =Math.min(hp,maxHp);
        mp          =Math.min(mp,maxMp);
    }
    
    
    /**
     * Needs at least eight entries, the growth values paired with the base values in recalcStats.
     */
    void applyGrowth(int[] growth)
    {
        speedGrowth    =growth[0];
        attackGrowth  =growth[1];
        defenseGrowth  =growth[2];
        dodgeGrowth  =growth[3];
        critRateGrowth  =growth[4];
        hpGrowth    =growth[5];
        mpGrowth    =growth[6];
        hurtY    =growth[7];
    }
    
 
    /**
     * Drawn only while SplashCanvas.isValidB() is false. Flag 0 faces right here, while drawEnemy
     * passes 0 for facing left.
     */
    public void drawAlly(){
        
         if(!SplashCanvas.isValidB()){
            drawEffects();
            Painter.drawRegion(spriteId, drawX, drawY,frameTable[kind][frameIndex], 36, facingRight?0:1, y);
            }
    }
   
    /**
     * Even frame when the state's status value (row 1) is non-negative, otherwise the next odd frame.
     * States 5 and 6 share frames 6 and 7, and unlisted states give 0.
     */
    byte pickFrame( byte newState ) {
        switch ( newState ) {
            case 0 :
                if ( status[1][newState] >= 0 ) return 0;
                return 1;

            case 2 :
                if ( status[1][newState] >= 0 ) return 2;
                return 3;

            case 4 :
                if ( status[1][newState] >= 0 ) return 4;
                return 5;

            case 5 :
                if ( status[1][newState] >= 0 ) return 6;
                return 7;

            case 6 :
                if ( status[1][newState] >= 0 ) {
                    return 6;
                }

                return 7;
        }

        return 0;
    }

      /**
       * vib is a 12-step triangle wave; size 20 gives 20, 16, 13, 10, 6, 3, 0, 3, 6, 10, 13, 16.
       * Each shape reads it at another phase so they pulse out of step, and Math.max keeps a side
       * at 1 or more.
       */
      void drawSparks(int sx, int sy, int size, int depth) {
        int blinkCounter = GameCanvas.blinkCounter;
        int del = 6;
        int vib[] = {
                size, size * 5 / del, size * 4 / del, size * 3 / del, size * 2 / del, size * 1 / del, 0, size * 1 / del, size * 2 / del, size * 3 / del,
                size * 4 / del, size * 5 / del };

        Painter.drawArc(2, sx - vib[blinkCounter % vib.length], sy - size, Math.max(1, vib[blinkCounter % vib.length] * 2), size * 2, 0, 360, false, 20, hitColors[0], depth);
        Painter.drawArc(2, sx - vib[(blinkCounter + 6) % vib.length], sy - size, Math.max(1, vib[(blinkCounter + 6) % vib.length] * 2), size * 2, 0, 360, false, 20, hitColors[2], depth);
        Painter.drawArc(2, sx - vib[(blinkCounter + 11) % vib.length], sy - size, Math.max(1, vib[(blinkCounter + 11) % vib.length] * 2), size * 2, 0, 360, false, 20, hitColors[4], depth);
        Painter.drawArc(2, sx - size, sy - vib[(blinkCounter + 3) % vib.length], size * 2, Math.max(1, vib[(blinkCounter + 3) % vib.length] * 2), 0, 360, false, 20, hitColors[1], depth);
        Painter.drawArc(2, sx - size, sy - vib[(blinkCounter + 9) % vib.length], size * 2, Math.max(1, vib[(blinkCounter + 9) % vib.length] * 2), 0, 360, false, 20, hitColors[3], depth);
        Painter.drawArc(2, sx - size, sy - vib[(blinkCounter + 2) % vib.length], size * 2, Math.max(1, vib[(blinkCounter + 2) % vib.length] * 2), 0, 360, false, 20, hitColors[5], depth);
    }
     

    void drawEffects()
    {
           // Nothing is drawn at zero health or while escaped is set.
           if(hp<=0 || escaped)return;

        if ( status[0][4] != 0 ) {
            final byte guard[][] = {
                    {0, 0, 22, 11}, {0, 11, 22, 10}
            };

            // Alternates between the two regions each blink tick.
            Painter.drawRegion(36, x - 11, y - 32, guard[GameCanvas.blinkCounter % 2], 36, 0, y + 5);
        }

        if ( status[0][7] != 0 ) {
            drawSparks(x, y - 15, 20, y + 5);
        }

    }

    public void drawEnemy(){
         drawEffects();
       
        // In state 2 the sprite is skipped on odd steps, so it blinks; effects are still drawn.
        if(state == 2 && animStep % 2 == 1){
            
        } else {
            Painter.drawRegion(spriteId, drawX, drawY, ImageBank.frameRects[kind][frameIndex], 36, !facingRight?0:1, y);
        
        }
    }

    public void tickAlly()
    {
        facingRight=true;
        // Health at or below zero forces state 2 once and zeroes mp and hp.
        if(hp<=0  && state!=POSE_PUNCH)   
        {
            setPose(POSE_PUNCH);
            mp=0;
            hp=0;
        }
        switch(state)
        {
            case POSE_BLOCK:
            case POSE_RECOVER:
                // POSE_RECOVER flips facing for this frame only; the next call sets facingRight
                // true again.
                facingRight = state == POSE_RECOVER ? !facingRight : facingRight;
                if(status[POSE_IDLE][4] == 0){
                     // Both sequences have ten steps and animStep wraps to 0, so the pose loops.
                     frameIndices=new byte [] {0,0,0,0,0,6,6,6,6,6};
                    }else{
                         frameIndices=new byte []{FRAME_0,FRAME_0,FRAME_0,FRAME_0,FRAME_0,FRAME_0,FRAME_0,FRAME_0,FRAME_0,FRAME_0};
                    }
                    
                frameIndex=frameIndices[animStep];
                // frameOffsets row 0 or 1 holds the x offset for the facing, and row 2 holds the y
                // offset. The pose constants serve here only as row numbers.
                drawX=x-ImageBank.frameOffsets[facingRight?POSE_IDLE:POSE_WALK][kind][frameIndex];
                drawY=y+ImageBank.frameOffsets[POSE_PUNCH][kind][frameIndex];
                if(++animStep>=frameIndices.length)
                {
                    animStep=POSE_IDLE;
                }
                break;

            case POSE_PUNCH:
                frameIndex=FRAME_5;
                drawX=x-ImageBank.frameOffsets[facingRight?POSE_IDLE:POSE_WALK][kind][frameIndex];
                drawY=y+ImageBank.frameOffsets[POSE_PUNCH][kind][frameIndex];
                if(++animStep>=3)
                {
                    animStep=3 ;
                }
                break;

            case POSE_HURT:
                frameIndex=FRAME_1;
                drawX=x-ImageBank.frameOffsets[facingRight?POSE_IDLE:POSE_WALK][kind][frameIndex];
                drawY=y+ImageBank.frameOffsets[POSE_PUNCH][kind][frameIndex];
                break;

            case POSE_JUMP:
                frameIndex=FRAME_3;
                drawX=x-ImageBank.frameOffsets[facingRight?POSE_IDLE:POSE_WALK][kind][frameIndex];
                drawY=y+ImageBank.frameOffsets[POSE_PUNCH][kind][frameIndex];
                break;

            case POSE_DASH:
                // frameIndices and frameSteps must be the same length because animStep indexes
                // both. The seven moves sum to 0, so the dash ends where it began, then falls back
                // to POSE_RECOVER or POSE_BLOCK.
                frameIndices=new byte[] {FRAME_0,FRAME_4, FRAME_0, FRAME_4, FRAME_0,FRAME_0,FRAME_0};
               frameSteps=new byte[][] {{0,5,-2,4,-3,-2,-2}};
               frameIndex=frameIndices[animStep];
               x+=frameSteps[FRAME_0][animStep]*(facingRight?1:-1);
               drawX=x-ImageBank.frameOffsets[facingRight?POSE_IDLE:POSE_WALK][kind][frameIndex];
               drawY=y+ImageBank.frameOffsets[POSE_PUNCH][kind][frameIndex];
               if (animStep==POSE_WALK || animStep == 3) game.addEffect(x - 8, y - 2, 6, 0);
               if(++animStep>=frameSteps[FRAME_0].length){setPose(isRetreating?POSE_RECOVER:POSE_BLOCK);  }
               break;

            case POSE_GUARD:
                frameIndex=FRAME_2;
                drawX=x-ImageBank.frameOffsets[facingRight?POSE_IDLE:POSE_WALK][kind][frameIndex];
                drawY=y+ImageBank.frameOffsets[POSE_PUNCH][kind][frameIndex];
                break;

           case POSE_SPECIAL:
                // Fourteen steps whose moves also sum to 0; effects spawn on steps 2, 5 and 8.
                frameIndices=new byte[] {0,0,FRAME_4,0,0,FRAME_4,0,0,FRAME_4,0,FRAME_4,0,0,0};
               frameSteps=new byte [][] {{0,0,5,0,0,5,-5,0,10,-5,5,-5,-5,-5}};
               frameIndex=frameIndices[animStep];
               x+=frameSteps[FRAME_0][animStep]*(facingRight?1:-1);
               drawX=x-ImageBank.frameOffsets[facingRight?POSE_IDLE:POSE_WALK][kind][frameIndex];
               drawY=y+ImageBank.frameOffsets[POSE_PUNCH][kind][frameIndex];
               if (animStep==POSE_PUNCH || animStep == 5 || animStep == 8) game.addEffect(x - 8, y - 2, 6, 0);
               if((++animStep)>=frameSteps[FRAME_0].length)
               {
                    setPose(isRetreating?POSE_RECOVER:POSE_BLOCK);
               }
               break;

           case POSE_TAUNT:
               frameIndex=POSE_HURT;
               // Six steps with net movement 0, ending in POSE_JUMP, which holds the same frame 3.
               frameSteps=new byte[][] {{0,1,-1,1,-1,0}};
               x+=frameSteps[FRAME_0][animStep]*(facingRight?1:-1);
               drawX=x-ImageBank.frameOffsets[facingRight?POSE_IDLE:POSE_WALK][kind][frameIndex];
                drawY=y+ImageBank.frameOffsets[POSE_PUNCH][kind][frameIndex];
                if(animStep==POSE_WALK)
                {
                    game.addEffect(x-8,y-2,6,0);
                }
               if(++animStep>=frameSteps[FRAME_0].length)
               {
                   setPose(POSE_JUMP);
               }
               break;
        }
    }

    public void tickEnemy()
    {
       facingRight=false;
        if(hp<=0 && state !=2)
        {
            setPose((byte)2);
            mp=0;
            hp=0;
        }
      // Defaults, so a state without a case draws frame 0 with no y offset.
      frameIndex=0;
        drawY=y;

        switch(state)
        {

            case POSE_BLOCK:
            case POSE_RECOVER:
                frameIndex=0;
                facingRight = state == POSE_RECOVER ? !facingRight : facingRight;
                // leftOffsets[kind] holds the x offset at frameIndex and the y offset at index 3.
                drawX=x-ImageBank.leftOffsets[kind][frameIndex];
                drawY=y+ImageBank.leftOffsets[kind][POSE_HURT];
                break;

            case POSE_PUNCH:
                 frameIndex=POSE_IDLE;
                drawX=x-ImageBank.leftOffsets[kind][frameIndex];
                drawY=y+ImageBank.leftOffsets[kind][POSE_HURT];
                // On this side animStep stops at 9 rather than 3.
                if(++animStep>=9)
                {
                    animStep=9 ;
                }
                break;

            case POSE_HURT:
                 frameIndex=POSE_WALK;
                drawX=x-ImageBank.leftOffsets[kind][frameIndex];
                drawY=y+ImageBank.leftOffsets[kind][POSE_HURT];
                break;

            case POSE_JUMP:
                frameIndex=POSE_IDLE;
                drawX=x-ImageBank.leftOffsets[kind][frameIndex];
                drawY=y+ImageBank.leftOffsets[kind][POSE_HURT];
                break;

            case POSE_DASH:
                frameIndex=POSE_IDLE;
                frameSteps=new byte[][] {{0,5,-2,4,-3,-2,-2}};
               // facingRight is false here, so steps move left and effects appear 8 px right of
               // x.
               x+=frameSteps[FRAME_0][animStep]*(facingRight?1:-1);
               drawX=x-ImageBank.leftOffsets[kind][frameIndex];
               drawY=y+ImageBank.leftOffsets[kind][POSE_HURT];
               if (animStep==POSE_WALK || animStep == 3) game.addEffect(x + 8, y - 2, 6, 0);
              if(++animStep>=frameSteps[FRAME_0].length){setPose(isRetreating?POSE_RECOVER:POSE_BLOCK); }
                break;

            case POSE_GUARD:
                frameIndex=FRAME_2;
                drawX=x-ImageBank.leftOffsets[kind][frameIndex];
                drawY=y+ImageBank.leftOffsets[kind][POSE_HURT];
                break;

            case POSE_SPECIAL:
                frameIndex=POSE_IDLE;
                frameSteps=new byte [][] {{0,0,5,0,0,5,-5,0,10,-5,5,-5,-5,-5}};
               x+=frameSteps[FRAME_0][animStep]*(facingRight?1:-1);
                drawX=x-ImageBank.leftOffsets[kind][frameIndex];
                drawY=y+ImageBank.leftOffsets[kind][POSE_HURT];
                if (animStep==POSE_PUNCH || animStep == 5 || animStep == 8) game.addEffect(x + 8, y - 2, 6, 0);
                if((++animStep)>=frameSteps[FRAME_0].length)
                {
                  setPose(isRetreating?POSE_RECOVER:POSE_BLOCK);
                }
                break;

            case POSE_TAUNT:
                  frameIndex=POSE_IDLE;
                frameSteps=new byte[][] {{0,1,-1,1,-1,0}};
                x+=frameSteps[FRAME_0][animStep]*(facingRight?1:-1);
                drawX=x-ImageBank.leftOffsets[kind][frameIndex];
                drawY=y+ImageBank.leftOffsets[kind][POSE_HURT];
                if(animStep==POSE_WALK)
               {
                     game.addEffect(x+8,y-2,6,0);
                }
                if(++animStep>=frameSteps[FRAME_0].length)
                {
                     setPose(POSE_JUMP);
                }
                break;
        }
       
    }

    /**
     * Ignored entirely while SplashCanvas.isValidA() is true. prevState is static, so it holds the
     * last change made by any Hero.
     */
    public void setPose( byte newState ) {
        if( SplashCanvas.isValidA())return;
        animStep=0;
        prevState = state;
        state =  newState;
    }


}
