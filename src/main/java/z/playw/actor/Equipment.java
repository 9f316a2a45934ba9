/*
 * An inventory item held as an event object: each constructor sets the item id and quantity and
 * derives iconId from the id through setIcon.
 */
package z.playw.actor;

/**
 * An item carried as an event object. Its icon (iconId) follows the item id.
 */
public final class Equipment extends EventObject {
	/**
	 * Stays 1 for the single-argument constructor.
	 */
	public int quantity = 1;
	public int itemId;
	public int gearSlot;
	public int rarity;
	public int price;
	public int iconId;
	/**
	 * Six base stats, zero-filled until set; bonusStats stays null until assigned.
	 */
	public short[] baseStats = new short[6];
	public short[] bonusStats;
	private String label;

	public Equipment(int index, int qty) {
		this.itemId = index;
		this.quantity = qty;
		setIcon(itemId);
	}

	public Equipment(int index) {
		this.itemId = index;
		setIcon(this.itemId);
	}

	/**
	 * Copies the descriptive fields of another item but recomputes the icon from the id. baseStats
	 * and bonusStats are the same array objects, so changing one item's stats changes the other's.
	 */
	public Equipment(Equipment imported, int qty) {
		this.quantity = qty;
		this.itemId = imported.itemId;
		this.rarity = imported.rarity;
		this.label = imported.label;
		this.text = imported.text;
		this.subtitle = imported.subtitle;
		this.gearSlot = imported.gearSlot;
		setIcon(itemId);
		baseStats = imported.baseStats;
		bonusStats = imported.bonusStats;

	}

	/**
	 * Items do nothing per frame.
	 */
	public final void update() {
	}

	// Picks the icon for an item id; unknown ids keep the current one.
	private void setIcon(int id) {
		// Ids 22 and 69 share icon 23, ids 1 and 49 share icon 20, and id 2 joins icon 7 with ids
		// 13-20. Id 21 matches no case.
		switch (id) {
		// Example: id 44 falls in 43-48 and gets icon 4; id 21 leaves iconId as it was, 0 for a
		// new item.
		case 65:
		case 66:
			iconId = 10;
			break;
		case 62:
		case 63:
		case 64:
			iconId = 9;
			break;
		case 59:
		case 60:
		case 61:
			iconId = 8;
			break;
		case 55:
		case 56:
		case 57:
		case 58:
			iconId = 6;
			break;
		case 51:
		case 52:
		case 53:
		case 54:
			iconId = 5;
			break;
		case 43:
		case 44:
		case 45:
		case 46:
		case 47:
		case 48:
			iconId = 4;
			break;
		case 36:
		case 37:
		case 38:
		case 39:
		case 40:
		case 41:
		case 42:
			iconId = 3;
			break;
		case 30:
		case 31:
		case 32:
		case 33:
		case 34:
		case 35:
			iconId = 2;
			break;
		case 23:
		case 24:
		case 25:
		case 26:
		case 27:
		case 28:
		case 29:
			iconId = 1;
			break;
		case 0:
		case 3:
		case 4:
		case 5:
		case 6:
		case 7:
		case 8:
		case 9:
		case 10:
		case 11:
		case 12:
			iconId = 0;
			break;
		case 22:
			iconId = 23;
			break;
		case 67:
		case 70:
			iconId = 22;
			break;
		case 71:
			iconId = 25;
			break;
		case 69:
			iconId = 23;
			break;
		case 72:
		case 68:
			iconId = 26;
			break;
		case 1:
			iconId = 20;
			break;
		case 49:
			iconId = 20;
			break;
		case 13:
		case 14:
		case 15:
		case 16:
		case 17:
		case 18:
		case 19:
		case 20:
			iconId = 7;
			break;
		case 50:
			iconId = 21;
			break;
		case 2:
			iconId = 7;
			break;
		default:
			break;
		}
	}
}
