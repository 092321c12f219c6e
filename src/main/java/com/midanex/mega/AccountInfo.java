/*
 * Holds one account's storage figures and level, mapping the numeric type id to an AccountType
 * that carries the drawable for its badge; free space is derived from the two byte counts rather
 * than stored.
 */
package com.midanex.mega;

/**
 * Storage quota and account type, as MegaApi.getAccountInfo reads them from the "uq" answer
 * (utype, mstrg, cstrg).
 */
public class AccountInfo {

	/**
	 * Account levels by the server's type id: 0 is a free account, 1 to 3 the paid levels.
	 */
	public enum AccountType {
		FREE(0, R.drawable.account_free),
		PRO_1(1, R.drawable.account_pro_1),
		PRO_2(2, R.drawable.account_pro_2),
		PRO_3(3, R.drawable.account_pro_3);

		private int typeId;
		private int imageResource;

		AccountType(int typeId, int imageResource) {
			this.typeId = typeId;
			this.imageResource = imageResource;
		}

		public int getImageResource() {
			return imageResource;
		}

		/**
		 * An id the client does not know is shown as FREE.
		 */
		public static AccountType getById(int typeId) {
			// A linear search over the four constants: id 2 returns PRO_2, while an id such as 7
			// or -1 falls through to FREE.
			for (AccountType type : values()) {
				if (type.typeId == typeId) {
					return type;
				}
			}
			return FREE;
		}
	}

	private AccountType accountType;
	private long totalSpace;
	private long usedSpace;

	public AccountInfo(int typeId, long totalStorage, long usedStorage) {
		this.accountType = AccountType.getById(typeId);
		this.totalSpace = totalStorage;
		this.usedSpace = usedStorage;
	}

	public AccountType getAccountType() {
		return accountType;
	}

	public long getTotalSpace() {
		return totalSpace;
	}

	public long getUsedSpace() {
		return usedSpace;
	}

	/**
	 * Never below zero, even when the account holds more than its quota.
	 */
	public long getFreeSpace() {
		// With a total of 100 and 130 used, 100 - 130 = -30 is clamped to 0; with 40 used the
		// result is 60.
		return Math.max(0, totalSpace - usedSpace);
	}
}
