/**
 * 物品数据与背包
 * 
 * 装备行 byte[7]: {有无, 装备id, 等级, 孔1, 孔2, 孔3, 0}，孔为-1表示没有孔，0表示空孔，其他为宝石的道具id。
 * 道具行 byte[3]: {有无, 道具id, 数量}。
 */
public final class DataTable {

	/** 装备栏 */
	static byte[][] equipment = new byte[30][7];

	/** 道具栏 */
	static byte[][] props = new byte[40][3];

	/** showInfo 填写的信息面板文字与颜色 */
	static String[] infoLines = new String[0];

	/**
	 * Parallel to infoLines: showInfo replaces both arrays together, so entry i colours line i and
	 * the two lengths always match.
	 */
	static int[] infoColors = new int[0];

	/** 品质颜色：装备id % 4，id大于59用4 */
	static int[] qualityColors = { 0xffffff, 0x66ff66, 0x66ccff, 0xffcc00, 0xff66ff };

	/** 属性名，第1行下标k+1对应属性k（装备列k+2） */
	static String[][] attrNames = { {}, { "", "速度", "攻击", "防御", "躲闪", "会心", "生命值", "技能值" } };

	/**
	 * Indexed by prop id, so itemNames[id] is the name of propData[id]; showInfo also uses it to
	 * name the gem in an equipment hole.
	 */
	static String[] itemNames = { "小回复药", "中回复药", "大回复药", "特级回复药", "小魔法药", "中魔法药", "大魔法药", "特级魔法药",
			"小复合药", "中复合药", "大复合药", "特级复合药", "速度之果", "攻击之果", "防御之果", "躲闪之果", "会心之果", "生命之果", "技能之果",
			"攻击宝石", "攻击晶石", "速度宝石", "速度晶石", "会心宝石", "会心晶石", "防御宝石", "防御晶石", "躲闪宝石", "躲闪晶石", "生命宝石",
			"生命晶石", "技能宝石", "技能晶石", "卷轴1", "卷轴2", "卷轴3", "卷轴4", "卷轴5", "卷轴6", "卷轴7", "卷轴8", "卷轴9", "卷轴10",
			"卷轴11", "卷轴12", "卷轴13", "卷轴14", "卷轴15", "卷轴16", "卷轴17", "卷轴18", "卷轴19", "卷轴20", "卷轴21", "卷轴22", "卷轴23",
			"卷轴24", "卷轴25", "万能药" };

	/**
	 * 道具数据 {id, 类型, 图标, a, b, 价格}
	 * 类型 0 恢复 (a 生命, b 技能)，1 属性果 (a 属性0..7, b 点数)，2 战斗技能 (a 技能代码)，
	 * 3 宝石 (a 装备列, b 加成)，4 战斗中使用 (a 生命, b 技能)
	 */
	static short[][] propData = { { 0, 0, 0, 100, 0, 20 }, { 1, 0, 1, 300, 0, 60 }, { 2, 0, 2, 800, 0, 160 },
			{ 3, 0, 3, 2000, 0, 400 }, { 4, 0, 4, 0, 50, 30 }, { 5, 0, 5, 0, 150, 90 }, { 6, 0, 6, 0, 400, 240 },
			{ 7, 0, 7, 0, 1000, 600 }, { 8, 0, 8, 100, 50, 60 }, { 9, 0, 9, 300, 150, 180 }, { 10, 0, 10, 800, 400, 480 },
			{ 11, 0, 11, 2000, 1000, 1200 }, { 12, 1, 12, 0, 1, 500 }, { 13, 1, 12, 1, 2, 500 }, { 14, 1, 12, 2, 5, 500 },
			{ 15, 1, 12, 3, 5, 500 }, { 16, 1, 12, 4, 5, 500 }, { 17, 1, 12, 5, 20, 500 }, { 18, 1, 12, 6, 20, 500 },
			{ 19, 3, 13, 3, 5, 100 }, { 20, 3, 13, 3, 5, 100 }, { 21, 3, 13, 2, 2, 100 }, { 22, 3, 13, 2, 2, 100 },
			{ 23, 3, 13, 6, 20, 100 }, { 24, 3, 13, 6, 20, 100 }, { 25, 3, 13, 4, 20, 100 }, { 26, 3, 13, 4, 20, 100 },
			{ 27, 3, 13, 5, 20, 100 }, { 28, 3, 13, 5, 20, 100 }, { 29, 3, 13, 7, 50, 100 }, { 30, 3, 13, 7, 50, 100 },
			{ 31, 3, 13, 8, 30, 100 }, { 32, 3, 13, 8, 30, 100 }, { 33, 2, 14, 0, 0, 100 }, { 34, 2, 14, 1, 0, 100 },
			{ 35, 2, 14, 2, 0, 100 }, { 36, 2, 14, 3, 0, 100 }, { 37, 2, 14, 4, 0, 100 }, { 38, 2, 14, 5, 0, 100 },
			{ 39, 2, 14, 6, 0, 100 }, { 40, 2, 14, 7, 0, 100 }, { 41, 2, 14, 8, 0, 100 }, { 42, 2, 14, 9, 0, 100 },
			{ 43, 2, 14, 10, 0, 100 }, { 44, 2, 14, 11, 0, 100 }, { 45, 2, 14, 12, 0, 100 }, { 46, 2, 14, 13, 0, 100 },
			{ 47, 2, 14, 14, 0, 100 }, { 48, 2, 14, 15, 0, 100 }, { 49, 2, 14, 16, 0, 100 }, { 50, 2, 14, 17, 0, 100 },
			{ 51, 2, 14, 18, 0, 100 }, { 52, 2, 14, 19, 0, 100 }, { 53, 2, 15, 20, 0, 100 }, { 54, 2, 15, 21, 0, 100 },
			{ 55, 2, 15, 22, 0, 100 }, { 56, 2, 15, 23, 0, 100 }, { 57, 2, 15, 24, 0, 100 }, { 58, 4, 16, 0, 0, 50 } };

	/** 装备种类名，种类 = id / 4 */
	static String[] kindNames = { "长剑", "短刀", "法杖", "长枪", "皮甲", "铠甲", "法袍", "头巾", "头盔", "法冠", "布靴", "战靴", "云履", "戒指",
			"护符" };

	/**
	 * Indexed by id % 4, and quality 0 adds no prefix; id 9 gives gradeNames[1] + kindNames[2],
	 * "精良法杖".
	 */
	static String[] gradeNames = { "", "精良", "稀有", "传说" };

	/**
	 * 装备数据，下标为装备id：{图标, 种类, 速度, 攻击, 防御, 躲闪, 会心, 生命值, 技能值, 9, 价格}，
	 * 由各种类0品质的数值按品质 (id % 4 + 2) / 2 倍算出
	 */
	static short[][] equipData = new short[60][11];

	static {
		// One row per kind (60 ids / 4 = 15 kinds); its nine values are equipData columns 2..10,
		// the last being the price.
		short[][] base = { { 0, 8, 0, 0, 0, 0, 0, 0, 100 }, { 1, 6, 0, 0, 10, 0, 0, 0, 100 },
				{ 0, 4, 0, 0, 0, 0, 20, 0, 100 }, { 0, 8, 0, 0, 0, 0, 0, 0, 100 }, { 0, 0, 15, 5, 0, 0, 0, 0, 80 },
				{ 0, 0, 20, 0, 0, 0, 0, 0, 80 }, { 0, 0, 10, 0, 0, 0, 10, 0, 80 }, { 0, 0, 0, 0, 0, 20, 0, 0, 60 },
				{ 0, 0, 5, 0, 0, 30, 0, 0, 60 }, { 0, 0, 0, 0, 0, 15, 15, 0, 60 }, { 2, 0, 0, 10, 0, 0, 0, 0, 60 },
				{ 1, 0, 5, 5, 0, 0, 0, 0, 60 }, { 1, 0, 0, 5, 0, 0, 10, 0, 60 }, { 0, 0, 0, 0, 20, 0, 0, 0, 120 },
				{ 0, 0, 0, 0, 0, 0, 30, 0, 120 } };
		for (int id = 0; id < equipData.length; id++) {
			// Columns 0 and 1 both hold the kind, so readValue(row, 0) returns the kind as the
			// icon.
			equipData[id][0] = equipData[id][1] = (short) (id / 4);
			for (int col = 2; col < 11; col++) {
				// The product comes before the halving, so quality 1 does not truncate to 1x: id 1
				// takes attack 8 * 3 / 2 = 12 and price 100 * 3 / 2 = 150, and quality 3 takes 8 *
				// 5 / 2 = 20.
				equipData[id][col] = (short) (base[id / 4][col - 2] * (id % 4 + 2) / 2);
			}
		}
	}

	/**
	 * Nothing is stored; every table and bag in this class is static.
	 */
	public DataTable(BattleScene scene) {
	}

	/**
	 * 背包中的物品数
	 */
	static byte countItems(byte[][] bag) {
		// Counts the rows whose first byte, the present flag, is set; the largest bag has 40 rows,
		// so a byte is enough.
		byte n = 0;
		for (int i = 0; i < bag.length; i++) {
			if (bag[i][0] != 0) {
				n++;
			}
		}
		return n;
	}

	/**
	 * 把一行复制到第一个空位，没有空位则不放
	 */
	static void addItem(byte[] row, byte[][] bag) {
		for (int i = 0; i < bag.length; i++) {
			if (bag[i][0] == 0) {
				// Only row.length bytes are copied into the bag's own row, so later changes to the
				// caller's array do not reach the bag.
				System.arraycopy(row, 0, bag[i], 0, row.length);
				return;
			}
		}
	}

	/**
	 * 同一道具叠加数量（最多99），否则放入空位
	 */
	static void addStack(byte[] row, byte[][] bag) {
		for (int i = 0; i < bag.length; i++) {
			// Only occupied rows with the same prop id merge; if none matches, the row goes to the
			// first empty slot through addItem.
			if (bag[i][0] != 0 && bag[i][1] == row[1]) {
				// The sum is taken as an int before the cast, so 90 + 20 gives 99 instead of
				// wrapping past the byte range.
				bag[i][2] = (byte) Math.min(bag[i][2] + row[2], 99);
				return;
			}
		}
		addItem(row, bag);
	}

	/**
	 * 删除一行，后面的行前移，最后一行清空
	 */
	static void removeItem(int index, byte[][] bag) {
		// Removing row 2 of 40 moves rows 3..39 to 2..38, so every later row's index drops by one.
		for (int i = index; i < bag.length - 1; i++) {
			System.arraycopy(bag[i + 1], 0, bag[i], 0, bag[i].length);
		}
		// Zeroing the last row clears its present flag, so the copy left there by the shift counts
		// as empty.
		for (int j = 0; j < bag[bag.length - 1].length; j++) {
			bag[bag.length - 1][j] = 0;
		}
	}

	/**
	 * 背包的一行与英雄的装备位交换
	 */
	static void equip(byte[][] slots, byte[][] bag, int slot, int index) {
		// Swapping with an empty bag row unequips the slot and leaves it empty; the loop length
		// comes from the slot row, so the bag row must be at least as long.
		for (int j = 0; j < slots[slot].length; j++) {
			byte b = slots[slot][j];
			slots[slot][j] = bag[index][j];
			bag[index][j] = b;
		}
	}

	/**
	 * 装备数值：0 图标（种类），2..9 属性，10 价格；属性和价格按等级 (等级 + 10) / 10 倍，空装备为0
	 */
	static int readValue(byte[] row, int col) {
		// An empty row yields 0 for every column, so showInfo lists none of its attributes.
		if (row[0] == 0) {
			return 0;
		}
		if (col < 2) {
			return equipData[row[1]][col];
		}
		// Level scaling: attack 12 at level 5 gives 12 * 15 / 10 = 18; level 0 keeps the base
		// value.
		return equipData[row[1]][col] * (row[2] + 10) / 10;
	}

	/**
	 * 道具数值 propData[id][col]
	 */
	static int getItemValue(byte[] row, int col) {
		return propData[row[1]][col];
	}

	/**
	 * 装备名
	 */
	static String itemName(byte[] row) {
		return gradeNames[row[1] % 4] + kindNames[row[1] / 4];
	}

	/**
	 * 道具说明
	 */
	static String getItemDescription(byte[] row) {
		short[] info = propData[row[1]];
		// Type 2, the battle skills, falls through to the default text.
		switch (info[1]) {
		case 0:
			// Id 8 (a 100, b 50) reads "恢复生命值100，技能值50"; id 0 (b 0) reads "恢复生命值100" with no
			// separator.
			return "恢复" + (info[3] != 0 ? "生命值" + info[3] : "") + (info[3] != 0 && info[4] != 0 ? "，" : "")
					+ (info[4] != 0 ? "技能值" + info[4] : "");
		case 1:
			return "永久提升" + attrNames[1][info[3] + 1] + info[4] + "点";
		case 3:
			// A gem's a is an equipment column, and column c is named by attrNames[1][c - 1]; id
			// 19 has column 3, which names 攻击.
			return "合成到装备上，" + attrNames[1][info[3] - 1] + "增加" + info[4];
		case 4:
			return "战斗中使用，解除麻痹和中毒";
		default:
			return "战斗中使用";
		}
	}

	/**
	 * 信息面板：名称、等级、各项属性、孔
	 */
	static void showInfo(byte[] row) {
		// Twelve lines fit the most that can occur: name, level, seven attribute columns and three
		// holes.
		String[] lines = new String[12];
		int[] colors = new int[12];
		int n = 0;
		colors[n] = qualityColors[row[1] <= 59 ? row[1] % 4 : 4];
		lines[n++] = itemName(row);
		colors[n] = 0xffffff;
		lines[n++] = "等级" + row[2];
		// Columns 2..8 map to name indices 1..7; an attribute reading 0 gets no line.
		for (int col = 2; col <= 8; col++) {
			if (readValue(row, col) != 0) {
				colors[n] = 0xffffff;
				lines[n++] = attrNames[1][col - 1] + "+" + readValue(row, col);
			}
		}
		for (int i = 3; i < 6; i++) {
			// A hole byte of -1 means there is no hole and gets no line; 0 is an empty hole.
			if (row[i] != -1) {
				colors[n] = 0xffffff;
				lines[n++] = "孔：" + (row[i] == 0 ? "空" : itemNames[row[i]]);
			}
		}
		// The arrays are trimmed to n, so each array's length is the number of lines to draw.
		infoLines = new String[n];
		infoColors = new int[n];
		System.arraycopy(lines, 0, infoLines, 0, n);
		System.arraycopy(colors, 0, infoColors, 0, n);
	}
}
