import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

public final class GameCanvas extends Canvas implements Runnable {
   public static final int SCREEN_WIDTH = 320;
   protected static final Font font;
   public static int lineGap;
   public static final int ACTION_MENU = -5;
   public static final byte KEY_2 = 50;
   public static final byte KEY_6 = 54;
   protected static final byte CODE_5 = 5;
   protected static final byte CODE_7 = 7;
   protected static final byte CODE_14 = 14;
   protected static final byte CODE_21 = 21;
   protected static final byte CODE_53 = 53;
   protected static final byte CODE_25 = 25;
   protected static final byte CODE_28 = 28;
   protected static final byte CODE_48 = 48;
   protected static final byte CODE_60 = 60;
   static byte currentScene;
   static int animFrame;
   public static int blinkCounter;
   public static boolean soundEnabled;
   BattleScene player;
   GameManager screen;
   int selectedSlot;
   byte[][] equipIcons;
   byte cropSubIndex;
   byte cropSubMax;
   int cost;
   byte cursorState;
   byte actionIndex;
   short bonusCode;
   int animStep;
   String[] saveSlotNames;
   String descText;
   static byte helpPage;
   static byte pageCount;
   static String dialogText;
   static boolean dialogPending;
   static int charsPerLine;
   static int dialogTextColor;
   public static String dialogBody;
   static int coinCount;
   static String[] dialogLines;
   byte exitCode;
   private static final String[] creditsLines2;
   short cooldown;
   private static final String[] menuLabels;
   private static final String[] helpLabels;
   private int charIndex;
   boolean downHeld;
   public static boolean gameOver;
   public static String bannerText;
   boolean repaintRequested;
   RecordStore recordStore;
   private static String[] keyTable;
   private int idleCount = 0;
   private Image logoImage;
   private long byteCount;
   private static int checksum;

   @Override
   protected void paint(Graphics g) {
      // Until the checksum is set, decode one key table entry per frame and show only the logo
      if (checksum < 1) {
         if (idleCount < 20) {
            keyTable[idleCount] = xorDecode(keyTable[idleCount]);
            ++idleCount;
         }
         g.setColor(0);
         g.fillRect(0, 0, this.getWidth(), this.getHeight());
         g.setColor(0xffffff);
         if (logoImage != null)
            g.drawImage(logoImage, getWidth() / 2, getHeight() / 2, Graphics.HCENTER | Graphics.VCENTER);
         return;
      }
      g.setFont(font);
      // blinkCounter drives every flashing label, most often as blinkCounter % 3 == 0 for the
      // highlight colour.
      blinkCounter++;
      // The message is drawn before the scene, whatever the current scene is.
      if (gameOver)
         drawMessage(g);
      switch (currentScene) {
         case -3:
            drawState(g, -3);
            break;
         case -2:
            drawState(g, -2);
            break;
         case -1:
            drawState(g, -1);
            break;
         case 0:
            fillBackground(g, 0);
            drawTitleScreen(g, animStep);
            break;
         case 1:
            fillBackground(g, 0);
            drawSaveSlots(g);
            break;
         case 2:
            fillBackground(g, 0);
            drawNewGameConfirm(g);
            break;
         case 3:
            player.drawScene(g);
            drawFieldHud(g, TileMap.cameraX, TileMap.cameraY);
            break;
         case 4:
            fillBackground(g, 0);
            drawSoundSettings(g);
            break;
         case 5:
            fillBackground(g, 0);
            drawHelpPage(g);
            break;
         case 6:
            fillBackground(g, 0);
            drawAboutPage(g);
            break;
         case 7:
            player.updateFrame();
            player.drawScene(g);
            // A repaint request moves play into the paused scene 9, which clears the flag on each
            // of its frames.
            if (repaintRequested)
               currentScene = 9;
            break;
         case 8:
            fillBackground(g, 0);
            drawGameOver(TileMap.cameraX, TileMap.cameraY);
            break;
         case 9:
            // paused screen
            Renderer.drawText((byte) 4, "暂 停", TileMap.cameraX + 120, TileMap.cameraY + 160, 33,
                  blinkCounter % 3 == 0 ? 16711680 : 16777215, 9999);
            Renderer.drawText((byte) 4, "返回", TileMap.cameraX + 240 - 40, TileMap.cameraY + 320 - 2, 36,
                  blinkCounter % 3 == 0 ? 16711680 : 16777215, 9999);
            repaintRequested = false;
            break;
         case 10:
            player.drawScene(g);
            drawDialog(g, TileMap.cameraX, TileMap.cameraY + 320);
            break;
         case 11:
            drawReturnMenu(TileMap.cameraX, TileMap.cameraY);
            break;
         case 12:
            drawSoundPrompt(g);
            break;
         case 13:
            drawLoading(g);
            break;
         case 14:
            player.drawScene(g);
            player.updateMap();
            drawTransitionOut(g);
            break;
         case 15:
            drawTransitionIn(g);
            break;
         case 16:
            enterPlayState(g);
            player.drawScene(g);
            break;
         case 18:
            fillBackground(g, 0);
            drawEventScreen();
            break;
         case 19:
            fillBackground(g, 0);
            drawExitConfirm(g);
            break;
         case 20:
            drawState(g, 20);
            break;
         case 21:
            fillBackground(g, 0);
            drawSaving(TileMap.cameraX, TileMap.cameraY);
            break;
         case 22:
            player.updateBattle();
            player.drawBattle(g);
            break;
         case 23:
            player.drawScene(g);
            drawLoadingTransition(g);
            break;
         case 24:
            player.drawBattle(g);
            drawDialog(g, TileMap.cameraX, TileMap.cameraY + 320);
            break;
         case 25:
            // selectedRole indexes partyIndices, and that entry is the slot in party to show.
            drawHeroPanel(player.party[player.partyIndices[player.selectedRole]], TileMap.cameraX,
                  TileMap.cameraY);
            break;
         case 26:
            drawEquipPanel(g, TileMap.cameraX, TileMap.cameraY,
                  player.party[player.partyIndices[player.selectedRole]]);
            break;
         case 27:
            drawEquipPanel(g, TileMap.cameraX, TileMap.cameraY,
                  player.party[player.partyIndices[player.selectedRole]]);
            drawDiscardMenu(TileMap.cameraX, TileMap.cameraY);
            break;
         case 28:
            drawMenuList(TileMap.cameraX, TileMap.cameraY);
            break;
         case 29:
            drawDiscardConfirm(TileMap.cameraX, TileMap.cameraY);
            break;
         case 30:
            drawItemPanel(TileMap.cameraX, TileMap.cameraY,
                  player.party[player.partyIndices[player.selectedRole]]);
            break;
         case 31:
            drawStatusBar();
            drawSkillPanel(player.party[player.partyIndices[player.selectedRole]], TileMap.cameraX,
                  TileMap.cameraY, 1);
            break;
         case 34:
            player.drawScene(g);
            drawHelpMenu(TileMap.cameraX, TileMap.cameraY, 5000);
            break;
         case 35:
            drawBuyList(TileMap.cameraX, TileMap.cameraY, 2);
            break;
         case 36:
            drawBuyList(TileMap.cameraX, TileMap.cameraY, 2);
            drawBuyMenu(TileMap.cameraX, TileMap.cameraY, 10);
            break;
         case 37:
            drawSellList(TileMap.cameraX, TileMap.cameraY, 2);
            break;
         case 38:
            drawSellList(TileMap.cameraX, TileMap.cameraY, 2);
            drawSellMenu(TileMap.cameraX, TileMap.cameraY, 10);
            break;
         case 39:
            player.drawScene(g);
            drawTradeMenu(TileMap.cameraX, TileMap.cameraY, 5000);
            break;
         case 40:
            drawShopPanel(TileMap.cameraX, TileMap.cameraY, 2);
            break;
         case 41:
            drawShopPanel(TileMap.cameraX, TileMap.cameraY, 2);
            drawQuantityDialog(TileMap.cameraX, TileMap.cameraY);
            break;
         case 42:
            drawShopList(TileMap.cameraX, TileMap.cameraY, 2);
            break;
         case 43:
            drawShopList(TileMap.cameraX, TileMap.cameraY, 2);
            drawSellQuantity(TileMap.cameraX, TileMap.cameraY);
            break;
         case 44:
            player.drawScene(g);
            break;
         case 48:
            drawInnPrompt(TileMap.cameraX, TileMap.cameraY);
            break;
         case 49:
            drawRestScreen();
            break;
         case 51:
            drawHeroPanel(player.party[player.partyIndices[player.selectedRole]], TileMap.cameraX,
                  TileMap.cameraY);
            drawSelectionBar(TileMap.cameraX, TileMap.cameraY);
            break;
         case 52:
            drawHeroPanel(player.party[player.partyIndices[player.selectedRole]], TileMap.cameraX,
                  TileMap.cameraY);
            drawEquipMenu(TileMap.cameraX, TileMap.cameraY);
            break;
         case 53:
            drawOptionsMenu(TileMap.cameraX, TileMap.cameraY + 320);
            break;
         case 54:
            player.drawScene(g);
            drawTransition();
            break;
         case 55:
            drawMainMenu(TileMap.cameraX, TileMap.cameraY);
            break;
         case 60:
            drawEquipList(TileMap.cameraX, TileMap.cameraY);
            break;
         case 61:
            drawItemList(TileMap.cameraX, TileMap.cameraY);
            break;
         case 62:
            drawSynthesisPanel(TileMap.cameraX, TileMap.cameraY);
            break;
         case 63:
            drawCreditsScreen(TileMap.cameraX, TileMap.cameraY);
            break;
         case 64:
            drawCostDialog(TileMap.cameraX, TileMap.cameraY, 2);
            break;
         case 65:
            drawTaskPanel(TileMap.cameraX, TileMap.cameraY);
            break;
         default:
            break;
      }
      renderSprites(g);
   }

   private void enterPlayState(Graphics graphics) {
      byte b = this.player.stage;
      setSceneState((byte) 7);
      this.player.bubbleFrame = 0;
      this.player.showBubble = true;
   }

   private void drawGameOver(int x, int y) {
      this.drawStatusBar();
      int boxX = 80;
      int boxY = 148;
      this.drawFrame(x + boxX, y + boxY, 80, 24, true, 7955016, 1);
      Renderer.drawText((byte) 4, "游戏失败", x + 120, y + boxY + 12, 33, 0, 16777215, 2);
      Renderer.drawText((byte) 4, "按任意键回主菜单", x + 120, y + 320 - 30, 33, 0, GameCanvas.blinkCounter % 3 == 0 ? 16777215 : 12301493, 2);
   }

   private void drawSaveSlots(Graphics graphics) {
      // When the sequence finishes, the camera is centred on the current NPC and clamped to the
      // map before the wipe-out scene starts.
      if (this.player.advanceState()) {
         setSceneState((byte) 14);
         TileMap.cameraX = this.player.mapView.clampCameraX(this.player.npcs[this.player.currentNpc].x + 8);
         TileMap.cameraY = this.player.mapView.clampCameraY(this.player.npcs[this.player.currentNpc].y - 8);
      } else {
         TileMap.setCameraOrigin(0, 0);
         // Step 1 picks one random description. Every other step draws that same text line by line
         // at 20 px spacing.
         if (this.player.stateStep != 1) {
            String[] slots = this.splitText(this.descText);
            for (int i = 0; i < slots.length; i++) {
               Renderer.drawText((byte) 4, slots[i], 120, 80 + i * 20, 33, 0, 16777215, 3);
            }
         } else {
            this.descText = this.saveSlotNames[this.player.randomUpTo(this.saveSlotNames.length - 1)];
         }
         Renderer.drawFrameImage(48, 41, 250, 0, 0, 79, 22, 20, (byte) 0, 3);
         Renderer.drawFrameImage(48, 120, 250, 0, 0, 79, 22, 20, (byte) 1, 3);
         // The progress bar grows 134/40 px per step. Step 20 draws 67 px and step 40 draws the
         // full 134 px.
         Renderer.fillRect((byte) 1, 53, 255, this.player.stateStep * 134 / 40, 12, true, 20, 16711680, 3);
      }
   }

   public void onHidden() {
   }

   public void drawOptionsMenu(int x, int y) {
      this.drawFrameBox((short) 59, this.player.slotRects, x, y - 64, 240, 64, 6238470, 5000);
      // The highlight bar follows coinCount at 20 px per row. The matching line is also drawn in
      // the highlight colour.
      this.drawButton(x + 4, y - 64 + 12 + GameCanvas.coinCount * 20, 232, 18, 5000);
      for (int i = 0; i < GameCanvas.dialogLines.length; i++) {
         Renderer.drawText((byte) 4, GameCanvas.dialogLines[i], x + 10, y - 64 + 12 + i * 20 + GameCanvas.lineGap / 2, 36, i == GameCanvas.coinCount ? 16775337 : 16777215, 5000);
      }
   }

   void drawPanel(int x, int y) {
      this.drawFrameBox((short) 58, this.player.slotRects, x, y - 64, 240, 64, 8405270, 5000);
   }

   private void drawDialog(Graphics graphics, int x, int y) {
      GameCanvas.dialogTextColor = 16777215;
      if (!GameCanvas.dialogPending) {
         this.drawPanel(x, y);
         // A title equal to the literal text "null" means no title line is drawn.
         if (!GameCanvas.dialogText.equals("null")) {
            Renderer.drawText((byte) 4, GameCanvas.dialogText, x + 12, y - 53 + GameCanvas.lineGap / 2, 36, 0, 16307739, 5001);
         }
         int length = GameCanvas.dialogBody.length();
         // Page count is the ceiling of length over charsPerLine: 25 characters at 12 per line
         // gives 2 + 1 = 3. A charsPerLine of zero throws ArithmeticException, and the byte cast
         // wraps past 127.
         pageCount = (byte) (length / GameCanvas.charsPerLine + (length % GameCanvas.charsPerLine == 0 ? 0 : 1));
         // helpPage is the first visible line, and at most two lines show at once. Line n covers
         // characters n*charsPerLine up to the next boundary, and the last line is cut at the body
         // length.
         for (int line = GameCanvas.helpPage; line < Math.min(pageCount, GameCanvas.helpPage + 2); ++line) {
            GameCanvas.dialogBody.substring(line * GameCanvas.charsPerLine, Math.min(length, line * GameCanvas.charsPerLine + GameCanvas.charsPerLine));
            Renderer.drawText((byte) 4, GameCanvas.dialogBody
                  .substring(line * GameCanvas.charsPerLine, Math.min(length, line * GameCanvas.charsPerLine + GameCanvas.charsPerLine)), x + 12, y - 33
                  + (line - GameCanvas.helpPage) * 20 + GameCanvas.lineGap / 2, 36, 0, GameCanvas.dialogTextColor, 5001);
         }
         // The lowest scroll position is pageCount - 2, or 0 for short text. The down marker shows
         // until the view reaches it, and the up marker shows once the view has left line 0.
         if (GameCanvas.helpPage != Math.max(0, pageCount - 2)) {
            Renderer.drawFrameImage(56, x + TileMap.viewWidth - 12, y - (GameCanvas.blinkCounter % 2 == 0 ? 5 : 4), 0, 0, 8, 6, 36, (byte) 2, 5001);
         }
         if (GameCanvas.helpPage != 0) {
            Renderer.drawFrameImage(56, x + TileMap.viewWidth - 12, y - (GameCanvas.blinkCounter % 2 == 0 ? 41 : 42), 0, 0, 8, 6, 36, (byte) 0, 5001);
         }
      } else {
         // A set loaded flag wins over the normal return and sends play to scene 2. It is cleared
         // so this happens only once.
         if (this.player.loaded) {
            setSceneState((byte) 2);
            this.player.loaded = false;
         } else {
            // A closed dialog returns to the screen that opened it. Scene 10 goes back to the
            // field (7), and anything else goes back to battle (22).
            setSceneState(GameCanvas.currentScene == 10 ? (byte) 7 : (byte) 22);
         }
         GameCanvas.dialogPending = false;
      }
      // After the first pass animFrame cycles 5..11: the value 11 drops back to 5.
      GameCanvas.animFrame = GameCanvas.animFrame > 10 ? 5 : GameCanvas.animFrame + 1;
   }

   /**
    * This wipe draws a grid of black squares that grow from each cell centre, 2*animFrame wide.
    * With exitCode 20, frame 8 draws 16 px squares in 20 px cells. exitCode must be non-zero.
    */
   private void drawTransitionIn(Graphics graphics) {
      if (GameCanvas.animFrame <= 8) {
         // The +1 covers a partial last row or column. With exitCode 20 that is 17 rows and 13
         // columns.
         for (int i = 0; i < 320 / this.exitCode + 1; i++) {
            for (int j = 0; j < 240 / this.exitCode + 1; j++) {
               Renderer.fillRect((byte) 1, TileMap.cameraX + j * this.exitCode + this.exitCode / 2 - GameCanvas.animFrame, TileMap.cameraY + i * this.exitCode + this.exitCode / 2 - GameCanvas.animFrame, GameCanvas.animFrame * 2, GameCanvas.animFrame * 2, true, 20, 0, 9999);
            }
         }
      } else {
         // From frame 9 the screen is solid black and the next scene is picked in order. A loaded
         // game goes first, then a lost fight without retreat, then the default return.
         Renderer.fillRect((byte) 1, TileMap.cameraX, TileMap.cameraY, 240, 320, true, 20, 0, 9999);
         if (this.player.loaded) {
            setSceneState((byte) 18);
         } else if (this.player.allPartyDead() && !this.player.allowRetreat) {
            setSceneState((byte) 8);
            // This branch returns early, so it bumps animFrame itself to stay in step with the
            // other paths.
            GameCanvas.animFrame += 1;
            return;
         } else {
            // Items are refreshed only when the party was allowed to retreat.
            if (this.player.allowRetreat) {
               this.refreshItems();
            }
            setSceneState((byte) 1);
         }
      }
      GameCanvas.animFrame += 1;
   }

   /**
    * Frames 0-8 draw the glow over the current NPC. Frames 9-19 sweep four quarter-turns, whose
    * angle grows by 9 per frame from 0 to 90. From frame 19 on the screen is black.
    */
   private void drawLoadingTransition(Graphics graphics) {
      if (GameCanvas.animFrame <= 8) {
         this.player.drawGlow(this.player.npcs[this.player.currentNpc].x + 8, this.player.npcs[this.player.currentNpc].y - 45);
      }
      if (GameCanvas.animFrame >= 9 && GameCanvas.animFrame <= 19) {
         for (int i = 0; i < 4; i++) {
            Renderer.drawRotated((byte) 2, TileMap.cameraX - 200 + 120, TileMap.cameraY - 200 + 160, 400, 400, 90 * i, (GameCanvas.animFrame - 9) * 9, true, 20, 0, 9999);
         }
      }
      if (GameCanvas.animFrame >= 19) {
         Renderer.fillRect((byte) 1, TileMap.cameraX, TileMap.cameraY, 240, 320, true, 20, 0, 9999);
         Renderer.drawText((byte) 4, "请稍侯", TileMap.cameraX + 120, TileMap.cameraY + 320 - 30, 0x20 | 0x1, 0, 16777215, 9999);
         // On frame 20 the battle starts and the method returns without bumping animFrame. Enemies
         // are planned only if no plan exists yet, so an existing plan is kept.
         if (GameCanvas.animFrame == 20) {
            if (this.player.enemyPlan == null) {
               this.player.planEnemies();
            }
            this.player.startBattle();
            setSceneState((byte) 22);
            return;
         }
      }
      GameCanvas.animFrame += 1;
   }

   /**
    * This is the reverse wipe: each square starts exitCode wide and shrinks by 2 px per frame
    * around its cell. With exitCode 20, frame 8 leaves 4 px squares. An exitCode below 16 gives
    * negative sizes by frame 8.
    */
   private void drawTransitionOut(Graphics graphics) {
      if (GameCanvas.animFrame <= 8) {
         for (int i = 0; i < 320 / this.exitCode + 1; i++) {
            for (int j = 0; j < 240 / this.exitCode + 1; j++) {
               Renderer.fillRect((byte) 1, TileMap.cameraX + j * this.exitCode + GameCanvas.animFrame, TileMap.cameraY + i * this.exitCode + GameCanvas.animFrame, this.exitCode - GameCanvas.animFrame * 2, this.exitCode - GameCanvas.animFrame * 2, true, 20, 0, 9999);
            }
         }
      } else {
         // Scene 16 runs enterPlayState once and moves on to scene 7. stateStep is reset so the
         // next sequence starts from zero.
         setSceneState((byte) 16);
         this.player.stateStep = 0;
      }
      GameCanvas.animFrame += 1;
   }

   private void drawScrollingCredits(Graphics graphics) {
      fillBackground(graphics, 0);
      for (int i = 0; i < creditsLines2.length; i++) {
         // Lines sit 17 px apart and rise 1 px per call. Only lines whose y falls in (30, 185] are
         // drawn.
         if (200 + i * 17 - this.cooldown > 30 && 200 + i * 17 - this.cooldown <= 185) {
            Renderer.drawText((byte) 4, creditsLines2[i], 120, 200 + i * 17 - this.cooldown, 0x10 | 0x1, 16777215, 16711680, 50);
         }
      }
      fillBackground(graphics, 0);
      this.cooldown++;
      // The scroll restarts once the last line has travelled past its start offset of 200.
      if (this.cooldown >= creditsLines2.length * 17 + 200) {
         this.cooldown = 0;
      }
   }

   private void drawAboutPage(Graphics graphics) {
      fillBackground(graphics, 0);
      // The page count uses 13 lines per page: (n - 1) / 13 + 1. 27 labels give 3 pages. An empty
      // array also gives 1 page, because -1 / 13 truncates to 0.
      this.charIndex = (menuLabels.length - 1) / 13 + 1;
      // Stepping one page past either end wraps around. -1 becomes the last page and charIndex
      // becomes 0. Values more than one page out of range are not handled by this formula.
      if (GameCanvas.animFrame >= this.charIndex || GameCanvas.animFrame < 0) {
         GameCanvas.animFrame = (GameCanvas.animFrame + this.charIndex) % this.charIndex;
      }
      int start = GameCanvas.animFrame * 13;
      Renderer.drawText((byte) 4, "关于", TileMap.cameraX + 120, TileMap.cameraY + 10, 33, 0, 16777215, 50);
      Renderer.fillRect((byte) 1, TileMap.cameraX, TileMap.cameraY + 25, 240, 1, true, 20, 16711680, 10);
      for (int i = 0; i < 13 && start + i < menuLabels.length; i++) {
         Renderer.drawText((byte) 4, menuLabels[start + i], TileMap.cameraX + 120, TileMap.cameraY + 30 + i * 19, 17, 16777215, 10);
      }
      if (GameCanvas.animFrame != 0) {
         Renderer.drawText((byte) 4, "<<", 119, 318, 40, GameCanvas.blinkCounter % 3 == 0 ? 16777215 : 16711680, 9100);
      }
      if (GameCanvas.animFrame != this.charIndex - 1) {
         Renderer.drawText((byte) 4, ">>", 121, 318, 36, GameCanvas.blinkCounter % 3 == 0 ? 16777215 : 16711680, 9100);
      }
      this.drawPageArrows(-1, 1);
   }

   public void drawPageArrows(int left, int right) {
      byte[][] array = { { 0, 0, 13, 10 }, { 13, 0, 10, 10 } };
      // Each index picks one of the two source regions of image 54, and -1 skips that side.
      if (left != -1) {
         Renderer.drawFrameImage(54, TileMap.cameraX + 1, TileMap.cameraY + 320 - 1, array[left], 36, (byte) 0, 9999);
      }
      if (right != -1) {
         Renderer.drawFrameImage(54, TileMap.cameraX + 240 - 11, TileMap.cameraY + 320 - 1, array[right], 36, (byte) 0, 9999);
      }
   }

   private void drawHelpPage(Graphics graphics) {
      // Paging works the same as on the about page, at 13 help lines per page.
      this.charIndex = (helpLabels.length - 1) / 13 + 1;
      if (GameCanvas.animFrame >= this.charIndex || GameCanvas.animFrame < 0) {
         GameCanvas.animFrame = (GameCanvas.animFrame + this.charIndex) % this.charIndex;
      }
      int start = GameCanvas.animFrame * 13;
      Renderer.drawText((byte) 4, "帮助", TileMap.cameraX + 120, TileMap.cameraY + 10, 33, 0, 16777215, 50);
      Renderer.fillRect((byte) 1, TileMap.cameraX, TileMap.cameraY + 25, 240, 1, true, 20, 16711680, 10);
      for (int i = 0; i < 13 && start + i < helpLabels.length; i++) {
         Renderer.drawText((byte) 4, helpLabels[start + i], TileMap.cameraX + 120, TileMap.cameraY + 30 + i * 19, 17, 16777215, 10);
      }
      if (GameCanvas.animFrame != 0) {
         Renderer.drawText((byte) 4, "<<", TileMap.cameraX + 120 - 1, TileMap.cameraY + 320 - 2, 40, GameCanvas.blinkCounter % 3 == 0 ? 16777215 : 16711680, 9100);
      }
      if (GameCanvas.animFrame != this.charIndex - 1) {
         Renderer.drawText((byte) 4, ">>", TileMap.cameraX + 120 + 1, TileMap.cameraY + 320 - 2, 36, GameCanvas.blinkCounter % 3 == 0 ? 16777215 : 16711680, 9100);
      }
      this.drawPageArrows(-1, 1);
   }

   private void drawSoundSettings(Graphics graphics) {
      Renderer.drawText((byte) 4, "声音设置", TileMap.cameraX + 120, TileMap.cameraY + 10, 33, 0, 16777215, 50);
      Renderer.fillRect((byte) 1, TileMap.cameraX, TileMap.cameraY + 25, 240, 1, true, 20, 16711680, 10);
      String[] array = { "声音" };
      String[] array2 = { "<  开  >", "<  关  >" };
      for (int i = 0; i < array.length; i++) {
         Renderer.drawText((byte) 4, array[i], TileMap.cameraX + 120 - 25 - GameCanvas.lineGap, 90 + 30 * i + TileMap.cameraY + GameCanvas.lineGap / 2, 36, 16777215, 50);
         Renderer.drawText((byte) 4, array2[GameCanvas.soundEnabled ? 0 : 1], TileMap.cameraX + 120 + 25 - GameCanvas.lineGap / 2, 90 + 30 * i + TileMap.cameraY + GameCanvas.lineGap / 2, 36, 16777215, 50);
      }
      this.drawPageArrows(-1, 1);
      // This runs on every repaint of this screen, so a toggle starts or stops the music on the
      // next frame.
      if (GameCanvas.soundEnabled) {
         this.screen.playBgm(0);
      } else {
         this.screen.stopBgm();
      }
   }
}
