import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * One battle skill, filled from the skill table by its code, and the skill animations that run
 * while a battle action waits for them.
 */
public final class Skill {

    /**
     * Codes 0..19 are four groups of five tiers (code = group * 5 + tier), 20..23 heal, 24
     * revives, 25..34 and 35..44 are the skills heroes of kind 2 and 0 learn, 45 is the plain
     * attack.
     */
    static final String[] NAMES = {
        "火球术", "烈焰术", "火龙术", "炎爆术", "天火燎原",
        "雷击", "闪电链", "落雷", "雷暴", "九天神雷",
        "毒雾", "风刃", "瘴气", "旋风", "万毒噬心",
        "冰箭", "冰锥", "冰封", "暴风雪", "冰封千里",
        "治疗术", "净化术", "群体治疗", "回春术", "复活术",
        "重击", "横扫", "铁壁", "破甲击", "疾风",
        "连环击", "聚气", "金钟罩", "震地", "千军破",
        "剑气", "连斩", "护体", "毒刃", "灵动",
        "吸血剑", "战意", "回气", "神行", "剑雨",
        "攻击"};

    static final String[] DESCRIPTIONS = {
        "以火球攻击单个敌人", "烈焰攻击单个敌人，可能使其持续受伤", "火龙攻击全体敌人", "猛烈爆炸攻击单个敌人，可能使其持续受伤", "天火攻击全体敌人，可能使其持续受伤",
        "雷电攻击单个敌人，可能使其麻痹", "闪电攻击全体敌人", "落雷攻击单个敌人，可能使其麻痹", "雷暴攻击全体敌人，可能使其麻痹", "神雷攻击全体敌人，可能使其麻痹",
        "毒雾攻击单个敌人，可能使其中毒", "风刃攻击单个敌人，不易躲闪", "瘴气攻击全体敌人，可能使其中毒", "旋风攻击全体敌人，不易躲闪", "剧毒攻击全体敌人，可能使其中毒",
        "冰箭攻击单个敌人", "冰锥攻击单个敌人", "寒冰攻击单个敌人，可能使其冻结不能行动", "暴风雪攻击全体敌人", "寒冰攻击全体敌人，可能使其冻结不能行动",
        "恢复单个同伴的生命", "解除单个同伴的麻痹和中毒", "恢复全体同伴的生命", "恢复单个同伴的生命，并持续恢复", "复活一个倒下的同伴",
        "全力攻击单个敌人，容易会心", "横扫攻击全体敌人", "提升单个同伴的防御", "攻击单个敌人，不易躲闪，容易会心", "提升单个同伴的速度",
        "连续攻击单个敌人，容易会心", "提升单个同伴的攻击", "下一次受到的伤害为零", "震动大地攻击全体敌人，可能使其麻痹", "猛烈攻击全体敌人，容易会心",
        "剑气攻击单个敌人", "连续斩击单个敌人", "提升单个同伴的防御", "毒刃攻击单个敌人，可能使其中毒", "提升单个同伴的闪避",
        "攻击单个敌人，吸取一半伤害恢复自身", "提升全体同伴的攻击", "恢复单个同伴的生命，并持续恢复", "提升全体同伴的速度", "剑雨攻击全体敌人",
        "普通攻击"};

    /**
     * One row per code: mpCost, scope (0 one target, 1 whole side), targetSide (0 the other side,
     * 1 own side), power, accuracy, critBonus, castAnim, statusAnim, statusType, statusTurns,
     * statusValue, statusChance. statusAnim and statusType are -1 for a skill without a status.
     */
    static final short[][] TABLE = {
        {6, 0, 0, 30, 0, 0, 1, -1, -1, 0, 0, 0}, {12, 0, 0, 60, 0, 0, 1, 10, 5, 3, 10, 30},
        {20, 1, 0, 60, 0, 0, 1, -1, -1, 0, 0, 0}, {30, 0, 0, 150, 50, 0, 1, 10, 5, 3, 25, 40},
        {45, 1, 0, 140, 50, 0, 1, 10, 5, 3, 30, 40},
        {6, 0, 0, 30, 50, 0, 2, 9, 4, 1, 0, 20}, {12, 1, 0, 35, 50, 0, 2, -1, -1, 0, 0, 0},
        {20, 0, 0, 90, 50, 0, 2, 9, 4, 1, 0, 30}, {30, 1, 0, 80, 50, 0, 2, 9, 4, 1, 0, 20},
        {45, 1, 0, 140, 80, 0, 2, 9, 4, 2, 0, 30},
        {6, 0, 0, 20, 0, 0, 3, 10, 5, 3, 8, 60}, {12, 0, 0, 60, 100, 50, 3, -1, -1, 0, 0, 0},
        {20, 1, 0, 40, 0, 0, 3, 10, 5, 3, 15, 50}, {30, 1, 0, 90, 100, 50, 3, -1, -1, 0, 0, 0},
        {45, 1, 0, 120, 0, 0, 3, 10, 5, 3, 30, 60},
        {6, 0, 0, 35, 0, 0, 4, -1, -1, 0, 0, 0}, {12, 0, 0, 70, 0, 0, 4, -1, -1, 0, 0, 0},
        {20, 0, 0, 90, 0, 0, 4, 9, 4, 1, 0, 40}, {30, 1, 0, 90, 0, 0, 4, -1, -1, 0, 0, 0},
        {45, 1, 0, 150, 0, 0, 4, 9, 4, 1, 0, 30},
        {10, 0, 1, 100, 0, 0, 5, -1, -1, 0, 0, 0}, {8, 0, 1, 0, 0, 0, 6, -1, -1, 0, 0, 0},
        {25, 1, 1, 120, 0, 0, 5, -1, -1, 0, 0, 0}, {20, 0, 1, 80, 0, 0, 5, 5, 6, 3, 40, 100},
        {40, 0, 1, 100, 0, 0, 6, -1, -1, 0, 0, 0},
        {5, 0, 0, 25, 0, 50, 11, -1, -1, 0, 0, 0}, {10, 1, 0, 25, 0, 0, 0, -1, -1, 0, 0, 0},
        {8, 0, 1, 0, 0, 0, 7, 7, 2, 3, 150, 100}, {12, 0, 0, 60, 50, 100, 11, -1, -1, 0, 0, 0},
        {10, 0, 1, 0, 0, 0, 7, 7, 1, 3, 10, 100},
        {18, 0, 0, 100, 50, 100, 11, -1, -1, 0, 0, 0}, {12, 0, 1, 0, 0, 0, 7, 7, 0, 3, 30, 100},
        {15, 0, 1, 0, 0, 0, 8, 8, 7, 1, 0, 100}, {25, 1, 0, 80, 0, 0, 11, 9, 4, 1, 0, 30},
        {40, 1, 0, 150, 50, 100, 11, -1, -1, 0, 0, 0},
        {5, 0, 0, 25, 50, 0, 0, -1, -1, 0, 0, 0}, {10, 0, 0, 50, 50, 50, 0, -1, -1, 0, 0, 0},
        {8, 0, 1, 0, 0, 0, 7, 7, 2, 3, 150, 100}, {12, 0, 0, 50, 50, 0, 3, 10, 5, 3, 20, 60},
        {10, 0, 1, 0, 0, 0, 7, 7, 3, 3, 150, 100},
        {16, 0, 0, 80, 50, 0, 11, -1, -1, 0, 0, 0}, {12, 1, 1, 0, 0, 0, 7, 7, 0, 3, 30, 100},
        {15, 0, 1, 60, 0, 0, 5, 5, 6, 3, 40, 100}, {12, 1, 1, 0, 0, 0, 7, 7, 1, 3, 10, 100},
        {35, 1, 0, 120, 50, 50, 0, -1, -1, 0, 0, 0},
        {0, 0, 0, 10, 0, 0, 0, -1, -1, 0, 0, 0}};

    /**
     * Colour of each animation: 0 slash, 1 fire, 2 thunder, 3 wind and poison, 4 ice, 5 heal,
     * 6 holy, 7 raise, 8 shield, 9 paralysis, 10 poison, 11 heavy blow.
     */
    static final int[] ANIM_COLORS = {0xffffff, 0xff6020, 0xffff40, 0x40ff60, 0x80d0ff, 0x60ff90,
        0xffe080, 0x4080ff, 0xc0a0ff, 0xffff00, 0xa040c0, 0xc00020};
    static final int ANIM_FRAMES = 8;

    /**
     * Running animations, each {anim, x, y, flip, frame}.
     */
    static Vector anims = new Vector();

    BattleScene scene;
    int skillId;
    String name;
    String description;
    int mpCost;
    int scope;
    int targetSide;
    int power;
    int accuracy;
    int critBonus;
    int castAnim;
    int statusAnim;
    int statusType;
    int statusTurns;
    int statusValue;
    int statusChance;

    public Skill(BattleScene scene) {
        this.scene = scene;
    }

    void load(int code) {
        short[] row = TABLE[code];
        skillId = code;
        name = NAMES[code];
        description = DESCRIPTIONS[code];
        mpCost = row[0];
        scope = row[1];
        targetSide = row[2];
        power = row[3];
        accuracy = row[4];
        critBonus = row[5];
        castAnim = row[6];
        statusAnim = row[7];
        statusType = row[8];
        statusTurns = row[9];
        statusValue = row[10];
        statusChance = row[11];
    }

    /**
     * The action timeline repeats the step that asks for an animation until the animation has
     * ended, so a request already running at the same place is ignored. anim below 0 has nothing
     * to show and lets the timeline go on at once.
     */
    void playAnim(int anim, int x, int y, int flip) {
        if (anim < 0) {
            BattleScene.actionDone = false;
            return;
        }
        for (int n = 0; n < anims.size(); n++) {
            int[] a = (int[]) anims.elementAt(n);
            if (a[0] == anim && a[1] == x && a[2] == y) {
                return;
            }
        }
        anims.addElement(new int[] { anim, x, y, flip, 0 });
    }

    /**
     * Draws one frame of every running animation: a ring that widens around a shrinking core and
     * drifts left, or right when flip is set (a blow from the left side). When the last one ends,
     * the waiting action moves on to its next step.
     */
    static void drawAll(Graphics g) {
        boolean ended = false;
        for (int n = 0; n < anims.size(); n++) {
            int[] a = (int[]) anims.elementAt(n);
            int f = a[4];
            int cx = a[1] + (a[3] != 0 ? f * 2 - 8 : 8 - f * 2);
            int cy = a[2] - 16;
            int r = 4 + f * 3;
            int core = Math.max(1, 12 - f * 2);
            Painter.drawArc(2, cx - r, cy - r, r * 2, r * 2, 0, 360, false, 20, ANIM_COLORS[a[0]], a[2] + 20);
            Painter.drawArc(2, cx - core, cy - core, core * 2, core * 2, 0, 360, true, 20, ANIM_COLORS[a[0]], a[2] + 20);
            if (++a[4] >= ANIM_FRAMES) {
                anims.removeElementAt(n);
                n--;
                ended = true;
            }
        }
        if (ended && anims.size() == 0) {
            BattleScene.phaseTimer++;
            BattleScene.actionDone = false;
        }
    }
}
