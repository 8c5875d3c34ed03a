/*
 * Checks DataTable's static bag operations on small hand-made byte[][] bags, whose rows start with
 * a byte that is 1 for a present row. It also checks that the item tables hold data for every id
 * the game makes. The last test starts the game so a Hero can recalcStats from its equipment and
 * socketed gems.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The bag rules and the item data every caller reads. */
public class DataTableTest {

	@Test
	public void addCopiesTheRowIntoTheFirstFreeRowAndAFullBagTakesNothing() {
		byte[][] bag = new byte[2][3];
		byte[] row = { 1, 7, 1 };
		DataTable.addItem(row, bag);
		// Changing row after the add leaves bag[0] at 7, so addItem copies the row.
		row[1] = 8;
		DataTable.addItem(row, bag);
		// The bag is full, so this row is dropped.
		DataTable.addItem(new byte[] { 1, 9, 1 }, bag);
		assertArrayEquals(new byte[] { 1, 7, 1 }, bag[0]);
		assertArrayEquals(new byte[] { 1, 8, 1 }, bag[1]);
		assertEquals(2, DataTable.countItems(bag));
	}

	@Test
	public void aStackMergesOnlyIntoAPresentRowOfTheSameProp() {
		byte[][] bag = new byte[3][3];
		DataTable.addStack(new byte[] { 1, 5, 2 }, bag);
		// prop 0 must not merge into an empty row, which also reads as prop 0
		DataTable.addStack(new byte[] { 1, 0, 3 }, bag);
		// Prop 5 merges into row 0: 2 + 4 = 6.
		DataTable.addStack(new byte[] { 1, 5, 4 }, bag);
		assertEquals(2, DataTable.countItems(bag));
		assertArrayEquals(new byte[] { 1, 5, 6 }, bag[0]);
		assertArrayEquals(new byte[] { 1, 0, 3 }, bag[1]);
	}

	@Test
	public void removeKeepsTheBagPacked() {
		byte[][] bag = { { 1, 1, 1 }, { 1, 2, 1 }, { 1, 3, 1 } };
		// Removing row 0 shifts the rest up and zeroes the last row.
		DataTable.removeItem(0, bag);
		assertArrayEquals(new byte[] { 1, 2, 1 }, bag[0]);
		assertArrayEquals(new byte[] { 1, 3, 1 }, bag[1]);
		assertArrayEquals(new byte[3], bag[2]);
		DataTable.removeItem(1, bag);
		assertArrayEquals(new byte[] { 1, 2, 1 }, bag[0]);
		assertEquals(1, DataTable.countItems(bag));
	}

	@Test
	public void equipSwapsTheBagRowWithTheSlot() {
		byte[] worn = { 1, 0, 1, 0, -1, -1, 0 };
		byte[] carried = { 1, 1, 5, 0, 0, -1, 0 };
		byte[][] slots = { new byte[7], worn.clone() };
		byte[][] bag = { carried.clone(), new byte[7] };
		// Slot 1 and bag row 0 trade places.
		DataTable.equip(slots, bag, 1, 0);
		assertArrayEquals(carried, slots[1]);
		assertArrayEquals(worn, bag[0]);
		// Equipping into the empty slot 0 swaps the empty row into the bag.
		DataTable.equip(slots, bag, 0, 0);
		assertArrayEquals(worn, slots[0]);
		assertEquals(0, bag[0][0]);
	}

	/** Ids the shop, drops and sockets make: a kind of id / 4 (the slot and icon), names, descriptions, prices. */
	@Test
	public void everyIdTheGameMakesHasItsData() {
		for (byte id = 0; id < 60; id++) {
			byte[] row = { 1, id, 0, -1, -1, -1, 0 };
			// For example, id 7 is kind 1; readValue column 0 gives the same kind and column 10 a
			// positive price.
			assertEquals(id / 4, DataTable.equipData[id][1]);
			assertEquals(id / 4, DataTable.readValue(row, 0));
			assertTrue(DataTable.readValue(row, 10) > 0);
			assertNotNull(DataTable.itemName(row));
			DataTable.showInfo(row);
			assertEquals(DataTable.infoLines.length, DataTable.infoColors.length);
		}
		// Props run to 58 only, and each row starts with its own id.
		for (byte id = 0; id < 59; id++) {
			assertNotNull(DataTable.itemNames[id]);
			assertNotNull(DataTable.getItemDescription(new byte[] { 1, id, 1 }));
			assertTrue(DataTable.propData[id][5] > 0);
			assertEquals(id, DataTable.propData[id][0]);
		}
	}

	/** Equipment adds its column, each socketed gem of a pair adds the pair's bonus, an emptied slot adds nothing. */
	@Test
	public void equipmentAndGemsRaiseTheStatsRecalcStatsReads() throws Exception {
		GameHarness.startBehindGate();
		Hero hero = new Hero(GameCanvas.instance.player);
		hero.level = 1;
		hero.recalcStats();
		int attack = hero.attack;
		int hp = hero.maxHp;
		byte[] sword = { 1, 0, 3, 19, 20, 29, 0 };
		hero.equipment[0] = sword;
		hero.recalcStats();
		// Gems 19 and 20 form a pair, so each adds propData[19][4]; gem 29 adds to max HP.
		assertEquals(attack + DataTable.readValue(sword, 3) + 2 * DataTable.propData[19][4], hero.attack);
		assertEquals(hp + DataTable.readValue(sword, 7) + DataTable.propData[29][4], hero.maxHp);
		// A zero first byte empties the slot, and attack falls back to its base.
		sword[0] = 0;
		hero.recalcStats();
		assertEquals(attack, hero.attack);
	}
}
