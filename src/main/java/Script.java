/*
 * Interprets a line-based event script. The constructor picks out the numbered command lines,
 * reading the id, trigger condition and label along the way, and nests those lines into a tree of
 * Vectors using their if, loop, sync and { markers. On each call, update or step walks that tree
 * with executeBlock, and executeCommand performs the game actions. A sequential block runs the
 * child at its current index, while a sync block runs every pending child. Progress is stored in
 * the tree itself: jumpTo follows a command's '|'-separated path from the root through navigate,
 * marking the command finished and advancing indices up the chain, either at once or later for
 * move, wait and setCamera. Conditions and arithmetic are parsed by recursive string splitting in
 * static helpers that share the negated flags, and results are read from or written to static
 * fields of other game classes.
 */
import java.util.Vector;

public class Script {
   /**
    * Keywords that open and close nested blocks; buildBlock, findMatchingEnd and executeBlock
    * compare against the same words written as literals.
    */
   static final String KEYWORD_IF = "if";
   static final String KEYWORD_ELSE = "else";
   static final String KEYWORD_END_IF = "endIf";
   static final String KEYWORD_SYNC = "sync";
   static final String KEYWORD_END_SYNC = "endSync";
   static final String KEYWORD_LOOP = "loop";
   static final String KEYWORD_END_LOOP = "endLoop";
   /**
    * State strings: a block's slot 1 holds ready or end, and a command's slot 1 also holds go
    * between its first run and the jumpTo that finishes it.
    */
   static final String STATE_READY = "ready";
   static final String STATE_GO = "go";
   static final String STATE_END = "end";
   /**
    * Block types, stored as the strings "0" and "1" in slot 0 of each block Vector: a sync block
    * runs all its inner children each pass, a normal block runs one child at a time.
    */
   static final int TYPE_SYNC = 0;
   static final int TYPE_NORMAL = 1;
   /**
    * Root block of the command tree; the constructor replaces this empty Vector with the result of
    * buildBlock.
    */
   private Vector root = new Vector();
   public String label;
   /**
    * Index into Cheats.eventStates, set by the id line; it stays 0 when the script has no id line,
    * and a negative id makes update and step skip the event-state check.
    */
   public int scriptId;
   /**
    * Known first words; checkCommand only prints a warning for a word outside this list, and
    * parseScript keeps the command either way, so words such as set, shop or addLog still run.
    */
   String[] commandWords = new String[]{"scene", "endScene", "npc", "endNpc", "battle", "endBattle", "event", "endEvent", "showBattleText", "showText", "showChoice", "buy", "sell", "setCamera", "setScene", "setBattle", "breakBattle", "setTeam", "initEmy", "changeItem", "changeMoney", "changeExp", "changeSkill", "changeBomb", "changeHeader", "addEff", "timerOn", "timerOff", "random", "npcAppear", "npcDisappear", "move", "stop", "setDir", "setFace", "wait", "debug", "complete", "if", "else", "endIf", "sync", "endSync", "loop", "endLoop", "{", "}", "ctrl", "taskInfo"};
   /**
    * Trigger modes for conditionMode, chosen by parseCondition from the first field of the
    * condition line; MODE_NONE never sets conditionMet in checkTrigger.
    */
   public static final int MODE_NONE = -1;
   public static final int MODE_AREA = 0;
   public static final int MODE_SPRITE = 1;
   public static final int MODE_NULL = 2;
   private int conditionMode;
   /**
    * Npc indices listed by a sprite condition; areaBounds holds the four numbers of an area
    * condition, passed in order to Painter.intersects.
    */
   private int[] spriteIndices;
   private int[] areaBounds;
   /**
    * Set by checkTrigger and cleared once the root block ends; while it is true, update stops
    * testing the trigger and keeps executing.
    */
   private boolean conditionMet;
   /**
    * Scene change requested by setScene and held until a complete command calls applyPendingScene;
    * these fields are static, so one pending change is shared by every Script.
    */
   static int pendingSceneId;
   static int pendingSceneX;
   static int pendingSceneY;
   static int pendingSceneDir;
   static boolean sceneChangePending;
   static boolean pendingSceneVisible;
   /**
    * Set by requestBreakBattle and consumed by the next complete command, which clears it and
    * switches the canvas scene.
    */
   static boolean breakBattleFlag;
   /**
    * Scratch flags written by trimParens and trimCaret and read right after by evaluateCondition
    * and evaluateArithmetic. Both evaluators are static synchronized, so two threads cannot
    * interleave on these shared flags. Each evaluator copies its flag into a local before
    * recursing, because the recursion overwrites it.
    */
   private static boolean negated = false;
   private static boolean negatedInt = false;

   /**
    * The numbered command lines are filtered out first, then nested into a sequential (type 1)
    * root block spanning all of them.
    */
   public Script(String[] lines) {
      lines = this.parseScript(lines);
      if (lines == null) {
         System.out.println("script error!!!");
      } else {
         this.root = this.buildBlock(lines, 0, lines.length, "", 1);
      }
   }

   /**
    * Compares only the first word of command against commandWords and prints a warning when
    * nothing matches; it never rejects the command.
    */
   public void checkCommand(String command) {
      for(int i = 0; i < this.commandWords.length; ++i) {
         if (this.firstWord(command).equals(this.commandWords[i])) {
            return;
         }
      }

      System.out.println((new StringBuffer()).append("Command Word Error !!!!!!  ").append(command).toString());
   }

   /**
    * Per-frame driver for triggered scripts. It runs only while the script's event state is 0, or
    * when the id is negative, and tests the trigger until it fires, then executes the tree once
    * per call. When the root ends, the trigger is rearmed. The tree is reset only if no complete
    * command set a nonzero event state, so a completed event runs once while an incomplete one can
    * be triggered again.
    */
   public void update() {
      if (this.scriptId < 0 || Cheats.eventStates[this.scriptId] == 0) {
         if (!this.conditionMet) {
            this.checkTrigger();
         }

         if (this.conditionMet) {
            this.executeBlock(this.root);
            // Slot 1 of the root block is its state; navigate writes end there after the last root
            // child finishes.
            if (((String)this.root.elementAt(1)).equals("end")) {
               this.conditionMet = false;
               if (this.scriptId < 0 || Cheats.eventStates[this.scriptId] == 0) {
                  this.resetBlock(this.root);
               }
            }

         }
      }
   }

   /**
    * Same as update without the trigger test, for scripts that the caller advances directly.
    */
   public void step() {
      if (this.scriptId < 0 || Cheats.eventStates[this.scriptId] == 0) {
         this.executeBlock(this.root);
         if (((String)this.root.elementAt(1)).equals("end")) {
            this.conditionMet = false;
            if (this.scriptId < 0 || Cheats.eventStates[this.scriptId] == 0) {
               this.resetBlock(this.root);
            }
         }

      }
   }

   /**
    * Expects a comma-separated spec such as area,x,y,w,h or sprite,i,j. Text before the first
    * space is dropped; without a space, indexOf gives -1 and the whole string is kept. Example:
    * "sprite,2,5" gives spriteIndices {2,5} and MODE_SPRITE. Any unknown first field gives
    * MODE_NONE.
    */
   private void parseCondition(String condition) {
      condition = condition.substring(condition.indexOf(' ') + 1, condition.length());
      String[] parts = splitString(condition, ",");
      String type = parts[0];
      if (type.equals("area")) {
         this.conditionMode = MODE_AREA;
         this.areaBounds = new int[]{parseInt(parts[1]), parseInt(parts[2]), parseInt(parts[3]), parseInt(parts[4])};
      } else if (type.equals("sprite")) {
         this.spriteIndices = new int[parts.length - 1];

         for(int i = 0; i < this.spriteIndices.length; ++i) {
            this.spriteIndices[i] = parseInt(parts[i + 1]);
         }

         this.conditionMode = MODE_SPRITE;
      } else if (type.equals("null")) {
         this.conditionMode = MODE_NULL;
      } else {
         this.conditionMode = MODE_NONE;
      }

   }

   /**
    * Does nothing while Cheats.controlEnabled is false. Builds a probe point from the current
    * npc's position, shifted toward its direction 0 to 3 (other values keep the position), and
    * tests it according to conditionMode. Once conditionMet is set, it is not cleared here.
    */
   private void checkTrigger() {
      if (Cheats.controlEnabled) {
         int x = BattleScene.npcs[BattleScene.currentNpc].x;
         int y = BattleScene.npcs[BattleScene.currentNpc].y;
         // probe point in front of the current character, depending on its facing
         switch(BattleScene.npcs[BattleScene.currentNpc].direction) {
         // Example: direction 0 at (100,200) gives the probe point (108,176).
         case 0:
            x += 8;
            y -= 24;
            break;
         case 1:
            x += 24;
            y -= 8;
            break;
         case 2:
            x += 8;
            y += 8;
            break;
         case 3:
            x -= 8;
            y -= 8;
         }

         switch(this.conditionMode) {
         case MODE_AREA:
            // The probe is a zero-size rectangle, so this tests the point against the area bounds.
            if (Painter.intersects(x, y, 0, 0, this.areaBounds[0], this.areaBounds[1], this.areaBounds[2], this.areaBounds[3])) {
               this.conditionMet = true;
            }
            break;
         case MODE_SPRITE:
            if (this.spriteIndices == null) {
               return;
            }

            // A sprite trigger needs GameCanvas.fireKeyPressed to be true as well as an overlap.
            if (!GameCanvas.fireKeyPressed) {
               return;
            }

            for(int i = 0; i < this.spriteIndices.length; ++i) {
               // Each listed npc is tested as a 16 by 16 box whose top edge is 16 above its y; the
               // first hit sets conditionMet.
               if (Painter.intersects(x, y, 0, 0, BattleScene.npcs[this.spriteIndices[i]].x, BattleScene.npcs[this.spriteIndices[i]].y - 16, 16, 16)) {
                  this.conditionMet = true;
                  break;
               }
            }
            break;
         case MODE_NULL:
            // A null condition fires as soon as control is enabled.
            this.conditionMet = true;
         }

      }
   }

   /**
    * Filters the raw lines. Event or battle lines set label from their second token, id sets
    * scriptId, and condition calls parseCondition. Any line whose first word contains a '.'
    * contributes the trimmed text after its first space as a command; for example, "3. showText
    * 0,A,Hi" yields "showText 0,A,Hi". Numbered lines whose remaining text trims to empty are
    * dropped, as are all other lines, and the result keeps the original order.
    */
   private String[] parseScript(String[] lines) {
      Vector commands = new Vector();

      for(int i = 0; i < lines.length; ++i) {
         String word = this.firstWord(lines[i]);
         if (!word.equals("event") && !word.equals("battle")) {
            if (word.equals("id")) {
               this.scriptId = parseInt(splitString(lines[i], " ")[1]);
            } else if (word.equals("condition")) {
               this.parseCondition(splitString(lines[i], " ")[1]);
            } else if (word.indexOf(".") != -1) {
               int spaceIndex = lines[i].indexOf(" ");
               String command = lines[i].substring(spaceIndex + 1, lines[i].length()).trim();
               if (!command.equals("")) {
                  this.checkCommand(command);
                  commands.addElement(command);
               }
            }
         } else {
            this.label = splitString(lines[i], " ")[1];
         }
      }

      String[] result = new String[commands.size()];
      commands.copyInto(result);
      return result;
   }

   /**
    * Used on if and loop conditions, which the evaluators parse without any spaces; only ' ' is
    * removed, so tabs stay.
    */
   private static String removeSpaces(String text) {
      StringBuffer buffer = new StringBuffer();

      for(int i = 0; i < text.length(); ++i) {
         char c = text.charAt(i);
         if (c != ' ') {
            buffer.append(c);
         }
      }

      return buffer.toString();
   }

   // A block is a Vector of: type ("0" sync / "1" sequential), state, current child index, then children.
   // Each command child is {line, state, path}; nested blocks are Vectors.
   private Vector buildBlock(String[] lines, int start, int end, String path, int type) {
      String[] entry = null;
      // When SplashCanvas.isValidB() is true, no tree is built and null is returned, which also
      // leaves root null.
      if (SplashCanvas.isValidB()) {
         return null;
      } else {
         // Children start at Vector index 3, after type, state and current index. childIndex
         // tracks that index, so each child's path ends in its own position, and the initial
         // current index "3" points at the first child.
         int childIndex = 3;
         Vector block = new Vector();
         block.addElement((new StringBuffer()).append("").append(type).toString());
         block.addElement("ready");
         block.addElement("3");
         // A nested block (start above 0) holds its opening line as child 3, so executeBlock sees
         // the if, loop, sync or { line first. The closing line ends up as the last child because
         // the caller's range includes it. The root, built from 0, has neither.
         if (start > 0) {
            entry = new String[]{lines[start - 1], "ready", (new StringBuffer()).append(path).append("|").append(childIndex++).toString()};
            block.addElement(entry);
         }

         int blockEnd;
         // Example: lines {a, if x, b, endIf, c} at path "" give root children |3 a, |4 the if
         // block (holding |4|3 if x, |4|4 b and |4|5 endIf) and |5 c.
         for(int i = start; i < end; ++i) {
            blockEnd = i;
            int next = i;
            String childPath = (new StringBuffer()).append(path).append("|").append(childIndex++).toString();
            String word = this.firstWord(lines[i]);
            if (compareStrings(word, "{") == 0) {
               // The recursive range i+1..blockEnd+1 includes the closing line, and setting next
               // to blockEnd makes the loop continue after it.
               blockEnd = this.findMatchingEnd(lines, i, "{", "}");
               block.addElement(this.buildBlock(lines, i + 1, blockEnd + 1, childPath, 1));
               next = blockEnd;
            } else if (compareStrings(word, "if") == 0) {
               blockEnd = this.findMatchingEnd(lines, i, "if", "endIf");
               block.addElement(this.buildBlock(lines, i + 1, blockEnd + 1, childPath, 1));
               next = blockEnd;
            } else if (compareStrings(word, "loop") == 0) {
               blockEnd = this.findMatchingEnd(lines, i, "loop", "endLoop");
               block.addElement(this.buildBlock(lines, i + 1, blockEnd + 1, childPath, 1));
               next = blockEnd;
            } else if (compareStrings(word, "sync") == 0) {
               blockEnd = this.findMatchingEnd(lines, i, "sync", "endSync");
               // Only sync blocks get type 0; if, loop and { blocks are all sequential.
               block.addElement(this.buildBlock(lines, i + 1, blockEnd + 1, childPath, 0));
               next = blockEnd;
            } else {
               entry = new String[]{lines[i], "ready", childPath};
               block.addElement(entry);
            }

            i = next;
         }

         return block;
      }
   }

   /**
    * Returns the index of the first direct command child whose first word is else, or -1. Else
    * lines inside nested blocks are not found, because those children are Vectors.
    */
   private int findElse(Vector block) {
      for(int i = 3; i < block.size(); ++i) {
         Object child = block.elementAt(i);
         if (!(child instanceof Vector)) {
            if (compareStrings(this.firstWord(((String[])child)[0]), "else") == 0) {
               return i;
            }
         }
      }

      return -1;
   }

   /**
    * The opener at start brings depth to 1, further openers of the same word raise it, and only
    * the given close word lowers it; the index where it returns to 0 is the match. Example: if,
    * if, endIf, endIf from start 0 returns 3. Returns -1 when the closer is missing.
    */
   private int findMatchingEnd(String[] lines, int start, String open, String close) {
      int depth = 0;

      for(int i = start; i < lines.length; ++i) {
         String line = lines[i];
         String word = this.firstWord(lines[i]);
         if (compareStrings(word, open) == 0) {
            ++depth;
         } else if (compareStrings(word, close) == 0 && --depth == 0) {
            return i;
         }
      }

      return -1;
   }

   /**
    * Marks the command at path finished and advances the blocks on the way to it. The path is the
    * third slot of a command entry, which is the value move, wait and setCamera pass to
    * setCallback.
    */
   public void jumpTo(String path) {
      this.navigate(this.root, path);
   }

   /**
    * Consumes one '|'-separated index per level: the number between the leading '|' and the next
    * '|' selects the child, and the rest of the path from that next '|' is passed down. Returns
    * the block's new state, ready or end, so the parent can decide whether to advance. Example:
    * path "|4|5" at the root targets child 4 and passes "|5" to it.
    */
   private String navigate(Vector block, String path) {
      if (block.size() <= 0) {
         return "end";
      } else {
         int separator = path.indexOf('|', 1);
         if (separator == -1) {
            separator = path.length();
         }

         int type = parseInt((String)block.elementAt(0));
         int target = parseInt(path.substring(1, separator));
         switch(type) {
         case TYPE_SYNC:
            String state = "end";

            // For a sync block, every inner child (skipping the opener at 3 and the closer at the
            // end) is checked, and the block ends only when the targeted child and all the others
            // are end.
            for(int i = 4; i < block.size() - 1; ++i) {
               Object child = block.elementAt(i);
               if (child instanceof Vector) {
                  Vector childBlock = (Vector)child;
                  if (i == target) {
                     if (!this.navigate(childBlock, path.substring(separator, path.length())).equals("end")) {
                        state = "ready";
                     }
                  } else if (!((String)childBlock.elementAt(1)).equals("end")) {
                     state = "ready";
                  }
               } else {
                  String[] command = (String[])child;
                  if (i == target) {
                     command[1] = "end";
                  }

                  if (!command[1].equals("end")) {
                     state = "ready";
                  }
               }
            }

            block.setElementAt(state, 1);
            return state;
         case TYPE_NORMAL:
            Object targetChild = block.elementAt(target);
            String childState;
            if (targetChild instanceof Vector) {
               childState = this.navigate((Vector)targetChild, path.substring(separator, path.length()));
               if (childState.equals("end")) {
                  // Finishing a child moves the current index on by one from its stored value.
                  // When the finished child is the last one (the closing line in nested blocks),
                  // the whole block ends and end is returned, so the parent advances too.
                  block.setElementAt((new StringBuffer()).append("").append(parseInt((String)block.elementAt(2)) + 1).toString(), 2);
                  if (target == block.size() - 1) {
                     block.setElementAt("end", 1);
                     return "end";
                  } else {
                     return "ready";
                  }
               } else {
                  return "ready";
               }
            } else {
               block.setElementAt((new StringBuffer()).append("").append(parseInt((String)block.elementAt(2)) + 1).toString(), 2);
               ((String[])block.elementAt(target))[1] = "end";
               if (target == block.size() - 1) {
                  block.setElementAt("end", 1);
                  return "end";
               }

               return "ready";
            }
         default:
            return "end";
         }
      }
   }

   /**
    * Runs one pass over a block that has not ended. A sync block executes every inner child each
    * pass; executeCommand ignores commands that are no longer ready, and ended sub-blocks return
    * at once, so repeated passes only drive what is still pending. A normal block executes only
    * the child at its current index. Control words are handled here by moving that index and
    * re-entering the same block within the same call, not through executeCommand.
    */
   private void executeBlock(Vector block) {
      if (block.size() > 0) {
         if (!((String)block.elementAt(1)).equals("end")) {
            int index = 0;
            String line;
            switch(parseInt((String)block.elementAt(0))) {
            case TYPE_SYNC:
               index = 4;

               for(int i = index; i < block.size() - 1; ++i) {
                  Object child = block.elementAt(i);
                  if (child instanceof Vector) {
                     this.executeBlock((Vector)child);
                  } else {
                     this.executeCommand((String[])child);
                  }
               }
               break;
            case TYPE_NORMAL:
               index = parseInt((String)block.elementAt(2));
               Object current = block.elementAt(index);
               if (current instanceof Vector) {
                  this.executeBlock((Vector)current);
               } else {
                  String[] command = (String[])current;
                  line = command[0];
                  String word = this.firstWord(line);
                  int elseIndex;
                  // A loop line sits at index 3 of its block. A true condition resets the whole
                  // block to ready and starts at 4. A false one moves to the endLoop line and
                  // finishes it through jumpTo, which ends the block. The condition is read again
                  // on every round, because endLoop jumps back here.
                  if (word.equals("loop")) {
                     if (evaluateCondition(removeSpaces(this.extractArgs(line)))) {
                        this.resetBlock(block);
                        block.setElementAt((new StringBuffer()).append("").append(index + 1).toString(), 2);
                        this.executeBlock(block);
                     } else {
                        index = block.size() - 1;
                        block.setElementAt((new StringBuffer()).append("").append(index).toString(), 2);
                        this.jumpTo(((String[])block.elementAt(index))[2]);
                     }
                  } else if (word.equals("if")) {
                     String condition = this.extractArgs(line);
                     String unusedText = "";
                     // Example: for children if x (3), a (4), else (5), b (6), endIf (7), a true x
                     // runs index 4 and a false x runs index 6. With no else, a false x jumps to
                     // the closing line and ends the block.
                     if (evaluateCondition(removeSpaces(condition))) {
                        index = index + 1;
                     } else {
                        elseIndex = this.findElse(block);
                        if (elseIndex == -1) {
                           index = block.size() - 1;
                           block.setElementAt((new StringBuffer()).append("").append(index).toString(), 2);
                           this.jumpTo(((String[])block.elementAt(index))[2]);
                           return;
                        }

                        index = elseIndex + 1;
                     }

                     block.setElementAt((new StringBuffer()).append("").append(index).toString(), 2);
                     this.executeBlock(block);
                  } else if (!word.equals("sync") && !word.equals("{")) {
                     // Reaching else means the true branch has finished, so the rest of the block
                     // is skipped by jumping to its closing line.
                     if (word.equals("else")) {
                        index = block.size() - 1;
                        block.setElementAt((new StringBuffer()).append("").append(index).toString(), 2);
                        this.jumpTo(((String[])block.elementAt(index))[2]);
                     } else if (!word.equals("endSync") && !word.equals("}") && !word.equals("endIf")) {
                        if (word.equals("endLoop")) {
                           // endLoop returns to the loop line at index 3, whose condition decides
                           // whether the body runs again.
                           index = 3;
                           block.setElementAt((new StringBuffer()).append("").append(index).toString(), 2);
                           this.executeBlock(block);
                        } else {
                           this.executeCommand(command);
                        }
                     } else {
                        // A closing line is the last child, so finishing it through jumpTo ends
                        // this block and advances the parent.
                        index = parseInt((String)block.elementAt(2)) + 1;
                        block.setElementAt((new StringBuffer()).append("").append(index).toString(), 2);
                        this.jumpTo(((String[])current)[2]);
                     }
                  } else {
                     // sync and { lines are the openers of their own blocks; they are stepped
                     // over, so the block's first real child runs in this same call.
                     index = parseInt((String)block.elementAt(2));
                     index = index + 1;
                     block.setElementAt((new StringBuffer()).append("").append(index).toString(), 2);
                     this.executeBlock(block);
                  }
               }
               break;
            }

         }
      }
   }

   /**
    * Recursively returns a block to its initial state: every block state becomes ready, every
    * current index becomes 3 and every command becomes ready, while the types stay unchanged.
    */
   private void resetBlock(Vector block) {
      for(int i = 0; i < block.size(); ++i) {
         Object child = block.elementAt(i);
         switch(i) {
         case 0:
            break;
         case 1:
            block.setElementAt("ready", 1);
            break;
         case 2:
            block.setElementAt("3", 2);
            break;
         default:
            if (child instanceof Vector) {
               this.resetBlock((Vector)child);
            } else {
               ((String[])child)[1] = "ready";
            }
         }
      }

   }

   private void executeCommand(String[] command) {
      // A command runs only from ready and flips to go first, so later passes of a sync block or a
      // repeated executeBlock do nothing while it is in progress. Most commands finish at once
      // through the jumpTo at the end; move, wait and setCamera return early and stay in go.
      if (command[1].equals("ready")) {
         command[1] = "go";
         String word = this.firstWord(command[0]);
         if (word.equals("ctrl")) {
            // ctrl true or false switches Cheats.controlEnabled, which checkTrigger requires.
            Cheats.controlEnabled = parseBoolean(splitString(command[0], " ")[1]);
         } else if (word.equals("set")) {
            // Only the first token after the command word is read here and in the similar commands
            // below, so comma-separated arguments must not contain spaces. Example: set
            // event[3],2+1 stores 3 in Cheats.eventStates[3].
            String[] args = splitString(splitString(command[0], " ")[1], ",");
            String name = args[0];
            String expression = args[1];
            this.setVariable(name, expression);
         } else if (word.equals("setNpcInitPos")) {
            // The first field is read as name[index] and only the bracketed index is used; the
            // next three numbers fill Cheats.npcInitPositions for that npc, so setNpcInitPos
            // npc[2],10,20,1 writes row 2.
            String[] args = splitString(splitString(command[0], " ")[1], ",");
            String target = args[0];
            int open = target.indexOf("[");
            int close = target.indexOf("]");
            int npcIndex = parseInt(target.substring(open + 1, close));
            Cheats.npcInitPositions[npcIndex][0] = parseInt(args[1]);
            Cheats.npcInitPositions[npcIndex][1] = parseInt(args[2]);
            Cheats.npcInitPositions[npcIndex][2] = parseInt(args[3]);
         } else if (word.equals("debug")) {
            int spaceIndex = command[0].indexOf(" ");
            command[0].substring(spaceIndex, command[0].length()).trim();
         } else if (word.equals("complete")) {
            // complete n records n as this script's event state; a nonzero value stops update and
            // step from running the script again. It then applies any pending setScene and any
            // breakBattle request.
            int state = parseInt(splitString(command[0], " ")[1]);
            if (this.scriptId >= 0) {
               Cheats.eventStates[this.scriptId] = state;
            }

            if (sceneChangePending) {
               applyPendingScene();
            }

            if (breakBattleFlag) {
               breakBattleFlag = false;
               BattleScene.phaseTimer = 0;
               GameCanvas.setScene((byte)15);
            }
         } else {
            // The npc receives this command's path through setCallback, and the command stays in
            // go; the script moves past it only when jumpTo is called with that path.
            if (word.equals("move")) {
               String[] args = splitString(splitString(command[0], " ")[1], ",");
               int npcIndex = parseInt(args[0]);
               int targetX = parseInt(args[1]);
               int targetY = parseInt(args[2]);
               BattleScene.npcs[npcIndex].setCallback(this, command[2]);
               BattleScene.npcs[npcIndex].moveTo(targetX, targetY);
               return;
            }

            // Same early return as move, with a frame count instead of a target.
            if (word.equals("wait")) {
               String[] args = splitString(splitString(command[0], " ")[1], ",");
               int npcIndex = parseInt(args[0]);
               int frames = parseInt(args[1]);
               BattleScene.npcs[npcIndex].setCallback(this, command[2]);
               BattleScene.npcs[npcIndex].waitFrames(frames);
               return;
            }

            if (word.equals("npcAppear")) {
               String[] args = splitString(splitString(command[0], " ")[1], ",");
               int npcIndex = parseInt(args[0]);
               int appearX = parseInt(args[2]);
               int appearY = parseInt(args[3]);
               // The second field is not read.
               int dir = Direction.parse(args[4]);
               BattleScene.npcs[npcIndex].appear(appearX, appearY, dir);
            } else if (word.equals("npcDisappear")) {
               BattleScene.npcs[parseInt(splitString(splitString(command[0], " ")[1], ",")[0])].disappear();
            } else if (word.equals("taskInfo")) {
               GameCanvas.showMessage("任务更新", 1);
            } else if (word.equals("setDir")) {
               String[] args = splitString(splitString(command[0], " ")[1], ",");
               int npcIndex = parseInt(args[0]);
               BattleScene.npcs[npcIndex].setDirection(Direction.parse(args[1]));
            } else if (word.equals("setFace")) {
               String[] args = splitString(splitString(command[0], " ")[1], ",");
               parseInt(args[0]);
               Direction.parse(args[1]);
            } else if (word.equals("showText")) {
               // The text after the command word is split by hand on its first two commas rather
               // than by splitString, so the message may hold commas and spaces, and the first
               // field is not used. Example: showText 0,Guard,Halt, who goes? gives speaker Guard
               // and message "Halt, who goes?".
               int spaceIndex = command[0].indexOf(" ");
               String text = command[0].substring(spaceIndex, command[0].length());
               text = text.trim();
               int firstComma = text.indexOf(",");
               int secondComma = text.indexOf(",", firstComma + 1);
               String speaker = text.substring(firstComma + 1, secondComma);
               String message = text.substring(secondComma + 1, text.length());
               BattleScene.showChoice(speaker, message, false);
            } else if (word.equals("showBattleText")) {
               // Same parsing as showText, with true passed to BattleScene.showChoice.
               int spaceIndex = command[0].indexOf(" ");
               String text = command[0].substring(spaceIndex, command[0].length());
               text = text.trim();
               int firstComma = text.indexOf(",");
               int secondComma = text.indexOf(",", firstComma + 1);
               String speaker = text.substring(firstComma + 1, secondComma);
               String message = text.substring(secondComma + 1, text.length());
               BattleScene.showChoice(speaker, message, true);
            } else if (word.equals("showChoice")) {
               // The fields are allowBack, the question (with its <int> and <str> placeholders
               // expanded) and then one field per option; empty fields are dropped by splitString,
               // which shifts the later ones.
               String[] args = splitString(splitString(command[0], " ")[1], ",");
               boolean allowBack = parseBoolean(args[0]);
               String question = this.expandVariables(args[1]);
               String[] options = new String[args.length - 2];

               for(int i = 0; i < options.length; ++i) {
                  options[i] = args[i + 2];
               }

               BattleScene.showMessage(question, options, allowBack);
            } else if (word.equals("setScene")) {
               String[] args = splitString(splitString(command[0], " ")[1], ",");
               // Only records the destination; the stage request happens when a later complete
               // command runs applyPendingScene.
               setPendingScene(parseInt(args[0]), parseInt(args[1]), parseInt(args[2]), Direction.parse(args[3]), parseBoolean(args[4]));
            } else {
               if (word.equals("setCamera")) {
                  String[] args = splitString(splitString(command[0], " ")[1], ",");
                  // One argument makes that npc the current one; two arguments set
                  // BattleScene.cursorX and cursorY.
                  if (args.length == 1) {
                     BattleScene.currentNpc = (byte)parseInt(args[0]);
                  } else {
                     int cameraX = parseInt(args[0]);
                     int cameraY = parseInt(args[1]);
                     BattleScene.cursorX = cameraX;
                     BattleScene.cursorY = cameraY;
                  }

                  // Waits like move: the map view receives the path, TileMap.callbackPending is
                  // raised, and the command is left in go.
                  BattleScene.mapView.setCallback(this, command[2]);
                  TileMap.callbackPending = true;
                  return;
               }

               // rest and save do nothing here and finish immediately through the jumpTo below.
               if (!word.equals("rest") && !word.equals("save")) {
                  if (word.equals("gameOver")) {
                     BattleScene.markLoaded();
                  } else if (word.equals("setTeam")) {
                     String[] args = splitString(splitString(command[0], " ")[1], ",");
                     int[] members = new int[args.length];

                     for(int i = 0; i < members.length; ++i) {
                        members[i] = parseInt(args[i]);
                     }

                     // The listed npc indices become the party, the first of them becomes the
                     // current npc, and partySize becomes their count.
                     BattleScene.partyIndices = members;
                     BattleScene.currentNpc = (byte)members[0];
                     BattleScene.partySize = (byte)BattleScene.partyIndices.length;
                     GameCanvas.setScene((byte)54);
                  } else if (word.equals("initEmy")) {
                     String[] args = splitString(splitString(command[0], " ")[1], ",");
                     BattleScene.queueEnemy(parseInt(args[0]), parseInt(args[1]));
                  } else if (word.equals("setBattle")) {
                     String[] args = splitString(splitString(command[0], " ")[1], ",");
                     boolean calaMode = parseBoolean(args[0]);
                     boolean canEscape = parseBoolean(args[1]);
                     // A third field of null skips Cheats.setBattleParams; otherwise every field
                     // from the third on is passed.
                     if (!args[2].equals("null")) {
                        String[] params = new String[args.length - 2];

                        for(int i = 0; i < params.length; ++i) {
                           params[i] = args[i + 2];
                        }

                        Cheats.setBattleParams(params);
                     }

                     BattleScene.startQueuedBattle(calaMode, canEscape);
                  } else if (word.equals("breakBattle")) {
                     requestBreakBattle();
                  } else if (word.equals("shop")) {
                     // Values other than 0, 1 and 2 change nothing.
                     switch(parseInt(splitString(splitString(command[0], " ")[1], ",")[0])) {
                     case 0:
                        GameCanvas.setScene((byte)48);
                        break;
                     case 1:
                        GameCanvas.setScene((byte)34);
                        GameCanvas.shopMenuCursor = 0;
                        break;
                     case 2:
                        GameCanvas.setScene((byte)39);
                        GameCanvas.shopMenuCursor = 0;
                        break;
                     default:
                        break;
                     }
                  } else if (word.equals("addLog")) {
                     // Split on '$' instead of ',' so the two parts may contain commas; the text
                     // still ends at the first space.
                     String[] args = splitString(splitString(command[0], " ")[1], "$");
                     BattleScene.putSetting(args[0], args[1]);
                  } else if (word.equals("delLog")) {
                     BattleScene.removeEntry(splitString(command[0], " ")[1]);
                  } else if (word.equals("changeSkill")) {
                     String[] args = splitString(splitString(command[0], " ")[1], ",");
                     // Only the literal true shows the tip; fields 1 and 2 go to
                     // BattleScene.learnSkill.
                     boolean showTip = args[0].equals("true");
                     BattleScene.learnSkill(parseInt(args[1]), parseInt(args[2]), showTip);
                  } else if (word.equals("changeEquip")) {
                     String[] args = splitString(splitString(command[0], " ")[1], ",");
                     if (args[0].equals("add")) {
                        BattleScene.giveItem(parseInt(args[1]), parseInt(args[2]));
                     }
                  } else if (word.equals("changeItem")) {
                     String[] args = splitString(splitString(command[0], " ")[1], ",");
                     if (args[0].equals("add")) {
                        BattleScene.giveItemStack(parseInt(args[1]), parseInt(args[2]));
                     }
                  } else if (word.equals("changeExp")) {
                     String[] args = splitString(splitString(command[0], " ")[1], ",");
                     if (args[0].equals("add")) {
                        parseInt(args[1]);
                        parseInt(args[2]);
                     }
                  } else if (word.equals("changeMoney")) {
                     String[] args = splitString(splitString(command[0], " ")[1], ",");
                     if (args[0].equals("add")) {
                        BattleScene.addGold(parseInt(args[1]));
                     }
                  } else if (word.equals("changeTaskItem")) {
                     String[] args = splitString(splitString(command[0], " ")[1], ",");
                     if (args[0].equals("add")) {
                        parseInt(args[1]);
                        parseInt(args[2]);
                     }
                  } else if (word.equals("showBacktext")) {
                     BattleScene.showDialog(splitString(command[0], " ")[1]);
                  }
               }
            }
         }

         this.jumpTo(command[2]);
      }
   }

   public static void setPendingScene(int sceneId, int x, int y, int dir, boolean visible) {
      pendingSceneId = sceneId;
      pendingSceneX = x;
      pendingSceneY = y;
      pendingSceneDir = dir;
      sceneChangePending = true;
      pendingSceneVisible = visible;
   }

   /**
    * Pushes the stored position, direction and visibility to BattleScene before requesting the
    * stage, then clears the pending flag.
    */
   public static void applyPendingScene() {
      BattleScene.setStartPosition(pendingSceneX, pendingSceneY, pendingSceneDir, pendingSceneVisible);
      BattleScene.requestStage(pendingSceneId);
      sceneChangePending = false;
   }

   /**
    * Sets resultCode to 1, which parseBoolean reports as isWin, and flags the break for the next
    * complete command.
    */
   public static void requestBreakBattle() {
      breakBattleFlag = true;
      BattleScene.resultCode = 1;
   }

   /**
    * Splits on each occurrence of separator, trims every piece, drops empty pieces and removes a
    * '\r' just before a separator. Example: splitTokens("a, ,b,", ",") returns {"a","b"}. start
    * moves one character past each match, so separator is expected to be a single character.
    */
   public static String[] splitTokens(String text, String separator) {
      Vector tokens = new Vector();
      int start = 0;
      boolean done = false;

      while(!done) {
         int index;
         if ((index = text.indexOf(separator, start)) == -1) {
            index = text.length();
            done = true;
         }

         int end = index;
         if (index > 0 && text.charAt(index - 1) == '\r') {
            end = index - 1;
         }

         String token = text.substring(start, end).trim();
         if (!token.equals("")) {
            tokens.addElement(token);
         }

         start = index + 1;
      }

      String[] result = new String[tokens.size()];
      tokens.copyInto(result);
      return result;
   }

   /**
    * Returns the text before the first space, or the whole line when it has none; for raw numbered
    * lines this is the number token.
    */
   private String firstWord(String line) {
      return line.indexOf(' ') != -1 ? line.substring(0, line.indexOf(' ')) : line.substring(0, line.length());
   }

   public static String[] splitString(String text, String separator) {
      return splitTokens(text, separator);
   }

   public static int parseInt(String text) {
      return Integer.parseInt(text);
   }

   /**
    * Returns 0 for equal strings and 1 otherwise; callers only test for 0.
    */
   private int compareStrings(String first, String second) {
      return first.equals(second) ? 0 : 1;
   }

   /**
    * Returns everything from the first space (that space included) up to a '\r' or the end;
    * callers strip the spaces with removeSpaces.
    */
   private String extractArgs(String line) {
      int spaceIndex = line.indexOf(' ');
      int end = line.indexOf('\r');
      if (end == -1) {
         end = line.length();
      }

      return line.substring(spaceIndex, end);
   }

   /**
    * Returns the leftmost & or | outside parentheses, skipping position 0. A chain is therefore
    * split at its first operator and grouped to the right, so a&b|c is evaluated as a&(b|c).
    */
   private static int findTopLevelOperator(String expression) {
      int depth = 0;

      for(int i = 0; i < expression.length(); ++i) {
         char c = expression.charAt(i);
         if (c == '(') {
            ++depth;
         } else if (c == ')') {
            --depth;
         }

         if (i > 0 && depth == 0 && (c == '&' || c == '|')) {
            return i;
         }
      }

      return -1;
   }

   /**
    * Splits at the last >, <, = or ~ found and compares both sides as integers from parseIntValue,
    * with ~ meaning not equal. Example: choice=2 is true when GameCanvas.choiceIndex is 2. An
    * unknown operand reads as Integer.MAX_VALUE. Without an operator, the text is a name for
    * parseBoolean; when it contains a '!', its first character is dropped and the result is
    * inverted.
    */
   private static boolean evaluateComparison(String expression) {
      int operatorIndex = -1;
      boolean result = false;

      for(int i = 0; i < expression.length(); ++i) {
         char c = expression.charAt(i);
         if (c == '>' || c == '<' || c == '=' || c == '~') {
            operatorIndex = i;
         }
      }

      if (operatorIndex == -1) {
         if (expression.indexOf('!') != -1) {
            return !parseBoolean(expression.substring(1, expression.length()));
         } else {
            return parseBoolean(expression);
         }
      } else {
         String left = expression.substring(0, operatorIndex);
         String right = expression.substring(operatorIndex + 1, expression.length());
         switch(expression.charAt(operatorIndex)) {
         case '<':
            result = parseIntValue(left) < parseIntValue(right);
            break;
         case '=':
            result = parseIntValue(left) == parseIntValue(right);
            break;
         case '>':
            result = parseIntValue(left) > parseIntValue(right);
            break;
         case '~':
            result = parseIntValue(left) != parseIntValue(right);
         }

         return result;
      }
   }

   // Strips leading '!' and one pair of enclosing parentheses; sets negated for an odd number of '!'.
   private static String trimParens(String text, int start, int end) {
      String part = text.substring(start, end);
      int depth = 0;
      negated = false;
      int bangCount = 0;

      for(int i = 0; i < part.length() && part.charAt(i) == '!' && i == bangCount; ++i) {
         ++bangCount;
      }

      if (part.charAt(bangCount) == '(') {
         ++depth;

         for(int i = bangCount + 1; i < part.length(); ++i) {
            char c = part.charAt(i);
            if (c == '(') {
               ++depth;
            } else if (c == ')') {
               --depth;
            }

            // If the parenthesised group closes before the last character, as in (a)&(b), the text
            // is returned whole so the caller can split it at the top-level operator.
            if (depth == 0 && i < part.length() - 1) {
               return part;
            }
         }

         // With an odd count, the outer parentheses are kept, so the caller's compound check
         // evaluates the inner text again and inverts that result. An even count strips both the
         // '!'s and the parentheses. Example: !(a&b) returns (a&b) with negated set, and !!(a)
         // returns a.
         negated = bangCount % 2 != 0;
         if (negated) {
            return part.substring(bangCount, part.length());
         } else {
            return part.substring(bangCount + 1, part.length() - 1);
         }
      } else {
         return part;
      }
   }

   /**
    * Evaluates a space-free condition recursively: trimParens peels off outer parentheses and '!',
    * the text is split at its first top-level & or |, and leaves go to evaluateComparison. Both
    * sides are always evaluated, with no short-circuit. Example: (choice=1)|event[2]>0 splits at
    * the |, and the recursive call on the left side has trimParens remove its parentheses.
    */
   public static synchronized boolean evaluateCondition(String condition) {
      boolean result = false;
      boolean right = false;
      condition = trimParens(condition, 0, condition.length());
      // The flag is copied at once, because the recursive calls below overwrite the shared static.
      boolean negate = negated;
      int operatorIndex = findTopLevelOperator(condition);
      if (operatorIndex == -1) {
         boolean compound = false;

         for(int i = 0; i < condition.length(); ++i) {
            char c = condition.charAt(i);
            if (c == '&' || c == '|' || c == '(') {
               compound = true;
               break;
            }
         }

         // This branch is reached when there is no top-level operator but the text still holds an
         // operator or a parenthesis, meaning trimParens kept the parentheses for a negation; the
         // inner text is evaluated again and the saved negate is applied.
         if (compound) {
            if (negate) {
               return !evaluateCondition(condition);
            } else {
               return evaluateCondition(condition);
            }
         } else if (negate) {
            return !evaluateComparison(condition);
         } else {
            return evaluateComparison(condition);
         }
      } else {
         boolean left = evaluateCondition(condition.substring(0, operatorIndex));
         char operator = condition.charAt(operatorIndex);
         right = evaluateCondition(condition.substring(operatorIndex + 1, condition.length()));
         switch(operator) {
         case '&':
            result = left && right;
            break;
         case '|':
            result = left || right;
         }

         return result;
      }
   }

   // Strips leading '^' (negation) and one pair of enclosing parentheses; sets negatedInt if any '^' was found.
   // A '^' before an operand that an operator follows stays, so that it negates that operand alone.
   private static String trimCaret(String text, int start, int end) {
      String part = text.substring(start, end);
      int depth = 0;
      negatedInt = false;
      int caretCount = 0;

      for(int i = 0; i < part.length() && part.charAt(i) == '^' && i == caretCount; ++i) {
         ++caretCount;
         negatedInt = true;
      }

      if (part.charAt(caretCount) == '(') {
         ++depth;

         for(int i = caretCount + 1; i < part.length(); ++i) {
            char c = part.charAt(i);
            if (c == '(') {
               ++depth;
            } else if (c == ')') {
               --depth;
            }

            if (depth == 0 && i < part.length() - 1) {
               return part;
            }
         }

         // Unlike trimParens, any number of carets negates once, and the parentheses are kept for
         // the caller to recurse into. Example: ^(1+2) returns (1+2) with negatedInt set, which
         // evaluateArithmetic turns into -3.
         if (negatedInt) {
            return part.substring(caretCount, part.length());
         } else {
            return part.substring(caretCount + 1, part.length() - 1);
         }
      } else if (negatedInt && findArithOperator(part) == -1) {
         return part.substring(caretCount, part.length());
      } else {
         return part;
      }
   }

   /**
    * Returns the leftmost +, -, *, / or % outside parentheses, position 0 included. A leading '-'
    * therefore splits off an empty left side, which parseIntValue reads as Integer.MAX_VALUE;
    * negation is written with '^' instead.
    */
   private static int findArithOperator(String expression) {
      int depth = 0;

      for(int i = 0; i < expression.length(); ++i) {
         char c = expression.charAt(i);
         if (c == '(') {
            ++depth;
         } else if (c == ')') {
            --depth;
         }

         if (depth == 0 && (c == '+' || c == '-' || c == '*' || c == '/' || c == '%')) {
            return i;
         }
      }

      return -1;
   }

   /**
    * Splits at the leftmost top-level operator with no precedence and groups to the right, so
    * 2*3+4 gives 2*(3+4)=14 and 10-2-3 gives 10-(2-3)=11; parentheses force grouping. Leaves are
    * read by parseIntValue, so event[i], hp[i], choice and similar names may appear as operands.
    * Division or remainder by zero throws ArithmeticException.
    */
   public static synchronized int evaluateArithmetic(String expression) {
      int right = 0;
      int result = 0;
      expression = trimCaret(expression, 0, expression.length());
      // Copied before recursing, because the nested trimCaret calls reset negatedInt.
      boolean negate = negatedInt;
      int operatorIndex = findArithOperator(expression);
      if (operatorIndex == -1) {
         boolean compound = false;

         for(int i = 0; i < expression.length(); ++i) {
            char c = expression.charAt(i);
            if (c == '+' || c == '-' || c == '*' || c == '/' || c == '%' || c == '^' || c == '(') {
               compound = true;
               break;
            }
         }

         // This branch is reached when trimCaret kept parentheses after a '^', as in (1+2); the
         // inner expression is evaluated again and negated.
         if (compound) {
            if (negate) {
               return -evaluateArithmetic(expression);
            } else {
               return evaluateArithmetic(expression);
            }
         } else if (negate) {
            return -parseIntValue(expression);
         } else {
            return parseIntValue(expression);
         }
      } else {
         int left = evaluateArithmetic(expression.substring(0, operatorIndex));
         char operator = expression.charAt(operatorIndex);
         right = evaluateArithmetic(expression.substring(operatorIndex + 1, expression.length()));
         switch(operator) {
         case '%':
            result = left % right;
            break;
         case '*':
            result = left * right;
            break;
         case '+':
            result = left + right;
            break;
         case '-':
            result = left - right;
            break;
         case '/':
            result = left / right;
         }

         return result;
      }
   }

   /**
    * Trims the text and maps the words true, false, KEY_OK (GameCanvas.fireKeyPressed) and isWin
    * (BattleScene.resultCode equal to 1); any other text gives false.
    */
   private static boolean parseBoolean(String text) {
      text = text.trim();
      if (text.equals("true")) {
         return true;
      } else if (text.equals("false")) {
         return false;
      } else if (text.equals("KEY_OK")) {
         return GameCanvas.fireKeyPressed;
      } else if (text.equals("isWin")) {
         return BattleScene.resultCode == 1;
      } else {
         return false;
      }
   }

   /**
    * Only the key ac is known; any other key yields an error text, which expandVariables inserts
    * as is.
    */
   private String resolveString(String key) {
      if (SplashCanvas.isValidB()) {
         return null;
      } else if (key.trim().equals("ac")) {
         return "str1";
      } else {
         return "!!!error string!!!";
      }
   }

   /**
    * Example: event[12] gives {"event", "12"}. Without '[' the method returns null, and any text
    * after ']' is ignored.
    */
   private static String[] splitArrayRef(String text) {
      int open = text.indexOf("[");
      String[] parts = new String[2];
      if (open == -1) {
         return null;
      } else {
         parts[0] = text.substring(0, open);
         parts[1] = text.substring(open + 1, text.indexOf("]"));
         return parts;
      }
   }

   /**
    * Reads event states, party hp or enemy hp by index; an unknown name prints an error and yields
    * Integer.MAX_VALUE, the same value parseIntValue uses for unparsable text.
    */
   private static int getArrayValue(String[] ref) {
      String name = ref[0];
      int index = parseInt(ref[1]);
      if (name.equals("event")) {
         return Cheats.eventStates[index];
      } else if (name.equals("hp")) {
         return BattleScene.party[index].hp;
      } else if (name.equals("emyHp")) {
         return BattleScene.enemies[index].hp;
      } else {
         System.out.println("get array value error !!!");
         return Integer.MAX_VALUE;
      }
   }

   /**
    * Writes event states or party hp; an unknown name only prints an error, and enemy hp, which
    * getArrayValue can read, is not writable here.
    */
   private void setArrayValue(String[] ref, int value) {
      String name = ref[0];
      int index = parseInt(ref[1]);
      if (name.equals("event")) {
         Cheats.eventStates[index] = value;
      } else if (name.equals("hp")) {
         BattleScene.party[index].hp = value;
      } else {
         System.out.println("set array value error !!!");
      }
   }

   /**
    * Resolves an operand as an array reference, one of the names choice, battleResult or cd, or a
    * decimal literal; anything else prints an error and gives Integer.MAX_VALUE.
    */
   private static int parseIntValue(String text) {
      String trimmed = text.trim();
      String[] ref = splitArrayRef(trimmed);
      if (ref != null) {
         return getArrayValue(ref);
      } else if (trimmed.equals("choice")) {
         return GameCanvas.choiceIndex;
      } else if (trimmed.equals("battleResult")) {
         return BattleScene.resultCode;
      } else if (trimmed.equals("cd")) {
         return 1;
      } else {
         try {
            return Integer.parseInt(text);
         } catch (NumberFormatException e) {
            System.out.println("get int value error !!!");
            return Integer.MAX_VALUE;
         }
      }
   }

   /**
    * The expression is evaluated before the target is checked, and only array targets such as
    * event[i] or hp[i] are stored.
    */
   private void setVariable(String name, String expression) {
      String[] ref = splitArrayRef(name);
      int value = evaluateArithmetic(expression);
      if (ref != null) {
         this.setArrayValue(ref, value);
      } else if (name.equals("ab") || name.equals("cd") || name.equals("ef") || name.equals("gh") || name.equals("ij") || name.equals("kl")) {
      }

   }

   // Replaces <int name> and <str key> placeholders with their values.
   private String expandVariables(String text) {
      // Example: "Gold: <int choice>" with choiceIndex 40 becomes "Gold: 40". Kind and name are
      // split on a space, and a placeholder of any other kind is dropped. Text after an unclosed
      // '<' is lost.
      StringBuffer result = new StringBuffer();
      boolean outside = true;
      StringBuffer placeholder = new StringBuffer();

      for(int i = 0; i < text.length(); ++i) {
         char c = text.charAt(i);
         if (c == '<') {
            outside = false;
         } else if (c == '>') {
            outside = true;
            String[] parts = splitString(placeholder.toString(), " ");
            if (parts[0].equals("int")) {
               // int placeholders accept any operand parseIntValue does, such as event[3] or
               // battleResult.
               result.append(parseIntValue(parts[1]));
            } else if (parts[0].equals("str")) {
               result.append(this.resolveString(parts[1]));
            }

            placeholder = new StringBuffer();
         } else if (outside) {
            result.append(c);
         } else {
            placeholder.append(c);
         }
      }

      return result.toString();
   }
}
