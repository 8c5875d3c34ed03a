import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

/**
 * The stage and its events. A stage file /scene/N.txt holds, one keyword per line, a "scene"
 * block of map parameters, an "npc" block of map character rows and any number of "event LABEL"
 * (field) and "battle LABEL" (battle) script blocks, each closed by its "end" keyword.
 */
public class Cheats {
   static final String[] OPEN = {"scene", "npc", "event", "battle"};
   static final String[] CLOSE = {"endScene", "endNpc", "endEvent", "endBattle"};
   static String[] levelParams;
   static String[] npcData;
   static Script[] fieldScripts;
   static Script[] battleScripts;
   static Vector activeBattleScripts = new Vector();
   /** Player control; events, field menus, npc lookup and random encounters need it. */
   static boolean controlEnabled = true;
   /** State of each event by script id; 0 means armed. */
   static int[] eventStates = new int[200];
   static int[][] records = new int[10][3];
   static int[][] npcInitPositions = new int[10][3];

   static void loadStage(int stage) {
      String text = "";
      try {
         InputStream in = GameCanvas.getResourceAsStream2(Cheats.class, "/scene/" + stage + ".txt");
         ByteArrayOutputStream out = new ByteArrayOutputStream();
         int c;
         while((c = in.read()) != -1) {
            out.write(c);
         }

         in.close();
         text = new String(out.toByteArray(), "UTF-8");
      } catch (IOException e) {
         e.printStackTrace();
      }

      String[] lines = Script.splitTokens(text, "\n");
      Vector fields = new Vector();
      Vector battles = new Vector();
      Vector block = new Vector();
      for(int i = 0; i < lines.length; ++i) {
         String word = Script.splitTokens(lines[i], " ")[0];
         boolean keyword = false;
         for(int k = 0; k < OPEN.length; ++k) {
            if (word.equals(OPEN[k])) {
               // The "event" and "battle" headers stay: Script reads the label from them.
               keyword = k < 2;
               block = new Vector();
            } else if (word.equals(CLOSE[k])) {
               keyword = true;
               String[] rows = new String[block.size()];
               block.copyInto(rows);
               if (k == 0) {
                  levelParams = rows;
               } else if (k == 1) {
                  npcData = rows;
               } else {
                  (k == 2 ? fields : battles).addElement(new Script(rows));
               }
            }
         }

         if (!keyword) {
            block.addElement(lines[i]);
         }
      }

      fieldScripts = new Script[fields.size()];
      fields.copyInto(fieldScripts);
      battleScripts = new Script[battles.size()];
      battles.copyInto(battleScripts);
      activeBattleScripts.removeAllElements();
      controlEnabled = true;
   }

   /**
    * One field frame. The scripts run in file order until one of them leaves the field for a
    * dialog, a shop, a battle or a stage change; the player then stops walking.
    */
   static void update() {
      activeBattleScripts.removeAllElements();
      for(int i = 0; i < fieldScripts.length && GameCanvas.currentScene == 7; ++i) {
         fieldScripts[i].update();
      }

      if (GameCanvas.currentScene != 7) {
         BattleScene.npcs[BattleScene.currentNpc].setMotion(0);
      }
   }

   /**
    * One battle frame of the battle scripts chosen by setBattleParams.
    */
   static void tick() {
      for(int i = 0; i < activeBattleScripts.size() && GameCanvas.currentScene == 22; ++i) {
         ((Script)activeBattleScripts.elementAt(i)).step();
      }
   }

   /**
    * Chooses, by label, the battle scripts of the battle about to start.
    */
   static void setBattleParams(String[] labels) {
      activeBattleScripts.removeAllElements();
      for(int i = 0; i < battleScripts.length; ++i) {
         for(int j = 0; j < labels.length; ++j) {
            if (labels[j].equals(battleScripts[i].label)) {
               activeBattleScripts.addElement(battleScripts[i]);
            }
         }
      }
   }
}
