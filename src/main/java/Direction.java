/**
 * One character on the field map. x, y is the bottom-left corner of its 16x16 tile; direction is
 * 0 up, 1 right, 2 down, 3 left. state is 0 standing, 1 walking under the keys, 2 moving for a
 * script.
 */
public class Direction {
   static final int SPEED = 4;
   static final int[] DX = {0, 1, 0, -1};
   static final int[] DY = {-1, 0, 1, 0};
   static final int[] COLORS = {0xff0000, 0x0000ff, 0x00c000, 0xffc000, 0x8000ff, 0x804000, 0x00c0c0, 0x404040};
   BattleScene scene;
   int kind;
   int x;
   int y;
   int width = 16;
   int height = 16;
   boolean visible;
   int direction;
   int state;
   boolean keyHeld;
   int keyDirection;
   int stepLeft;
   int stepDirection;
   int targetX;
   int targetY;
   int waitLeft;
   Script callbackScript;
   String callbackPath;
   Script moveScript;
   String movePath;
   Script waitScript;
   String waitPath;

   /**
    * Reads one npc row "kind,x,y,direction,visible", such as "3,48,96,2,1".
    */
   public Direction(BattleScene scene, String row) {
      this.scene = scene;
      String[] fields = Script.splitTokens(row, ",");
      this.kind = Script.parseInt(fields[0]);
      this.x = Script.parseInt(fields[1]);
      this.y = Script.parseInt(fields[2]);
      this.direction = parse(fields[3]);
      this.visible = fields[4].equals("1") || fields[4].equals("true");
   }

   public static int parse(String text) {
      return Script.parseInt(text.trim());
   }

   /**
    * A direction key turns the character at once when it stands on a tile and keeps it walking
    * while the key is held; keys are ignored while player control is off or a script moves it.
    */
   public void command(int key) {
      int d;
      switch(key) {
      case GameCanvas.ACTION_UP:
      case GameCanvas.KEY_2:
         d = 0;
         break;
      case GameCanvas.ACTION_RIGHT:
      case GameCanvas.KEY_6:
         d = 1;
         break;
      case GameCanvas.ACTION_DOWN:
      case GameCanvas.KEY_8:
         d = 2;
         break;
      case GameCanvas.ACTION_LEFT:
      case GameCanvas.KEY_4:
         d = 3;
         break;
      default:
         // Any other key stops the walk, so a menu opened while walking does not resume it.
         this.keyHeld = false;
         return;
      }

      if (Cheats.controlEnabled && this.state != 2) {
         if (this.stepLeft == 0) {
            this.direction = d;
         }

         this.keyDirection = d;
         this.keyHeld = true;
      }
   }

   public void releaseKey() {
      this.keyHeld = false;
   }

   /**
    * One field frame: the wait countdown, then a scripted move or one step of tile walking. A new
    * tile step starts only toward a walkable tile that no npc or map object takes.
    */
   public void refresh() {
      if (this.waitScript != null && --this.waitLeft <= 0) {
         Script script = this.waitScript;
         String path = this.waitPath;
         this.waitScript = null;
         this.waitPath = null;
         script.jumpTo(path);
      }

      if (this.state == 2) {
         if (this.x != this.targetX) {
            this.direction = this.targetX > this.x ? 1 : 3;
            this.x += Math.max(-SPEED, Math.min(SPEED, this.targetX - this.x));
         } else if (this.y != this.targetY) {
            this.direction = this.targetY > this.y ? 2 : 0;
            this.y += Math.max(-SPEED, Math.min(SPEED, this.targetY - this.y));
         } else {
            this.state = 0;
            Script script = this.moveScript;
            String path = this.movePath;
            this.moveScript = null;
            this.movePath = null;
            script.jumpTo(path);
         }
      } else {
         if (this.stepLeft == 0 && this.keyHeld) {
            this.direction = this.keyDirection;
            int cx = this.x + DX[this.direction] * 16 + 8;
            int cy = this.y + DY[this.direction] * 16 - 8;
            if (BattleScene.mapView.isWalkable(cx, cy) && this.scene.findNpcAt(cx, cy) == -1 && BattleScene.mapView.findObjectAt(cx, cy) == -1) {
               this.stepLeft = 16;
               this.stepDirection = this.direction;
            }
         }

         if (this.stepLeft > 0) {
            this.x += DX[this.stepDirection] * SPEED;
            this.y += DY[this.stepDirection] * SPEED;
            this.stepLeft -= SPEED;
            this.state = 1;
         } else {
            this.state = 0;
         }
      }
   }

   public void draw() {
      if (this.visible) {
         Painter.drawRect(1, this.x, this.y, 16, 24, true, 36, COLORS[this.kind % COLORS.length], 30 + this.y + 32);
         Painter.drawRect(1, this.x + 6 + DX[this.direction] * 5, this.y - 14 + DY[this.direction] * 5, 4, 4, true, 20, 0xffffff, 30 + this.y + 33);
      }
   }

   /**
    * Stops key walking: the tile step under way ends on its tile at once.
    */
   public void setMotion(int motion) {
      this.keyHeld = false;
      this.x += DX[this.stepDirection] * this.stepLeft;
      this.y += DY[this.stepDirection] * this.stepLeft;
      this.stepLeft = 0;
      if (this.state != 2) {
         this.state = motion;
      }
   }

   /**
    * The next moveTo or waitFrames takes this script command; it ends through jumpTo when the
    * move arrives or the wait runs out.
    */
   public void setCallback(Script script, String path) {
      this.callbackScript = script;
      this.callbackPath = path;
   }

   public void moveTo(int x, int y) {
      this.setMotion(0);
      this.moveScript = this.callbackScript;
      this.movePath = this.callbackPath;
      this.targetX = x;
      this.targetY = y;
      this.state = 2;
   }

   public void waitFrames(int frames) {
      this.waitScript = this.callbackScript;
      this.waitPath = this.callbackPath;
      this.waitLeft = frames;
   }

   public void appear(int x, int y, int direction) {
      this.setMotion(0);
      this.x = x;
      this.y = y;
      this.direction = direction;
      this.visible = true;
   }

   public void disappear() {
      this.setMotion(0);
      this.visible = false;
   }

   public void setDirection(int direction) {
      this.direction = direction;
   }
}
