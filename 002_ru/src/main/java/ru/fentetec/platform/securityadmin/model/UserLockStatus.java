/*
 * Lists a user's lock states and converts them to and from the text stored in a database column.
 * The converter writes NONE as null and reads null or empty text back as NONE, so the two
 * directions round-trip. formatUserStatus builds a readable message from a state and the optional
 * lock and unlock dates, using message templates from Messages.
 */
package ru.fentetec.platform.securityadmin.model;

import com.google.common.base.Strings;

import java.text.SimpleDateFormat;
import java.util.Date;

import ru.fentetec.platform.securityadmin.Messages;

/**
 * Состояние блокировки пользователя
 */
public enum UserLockStatus {
	/**
	 * Пользователь не заблокирован
	 */
	NONE,
	TO_EXPIRE,
	/**
	 * Срок действия пароля пользователя истек
	 */
	EXPIRED,
	TO_LOCK,
	/**
	 * Пользователь заблокирован
	 */
	LOCKED,
	TO_UNLOCK,
	TO_DELETED,
	/**
	 * Пользователь был удален
	 */
	DELETED;

	/**
	 * Holds only static helpers; the private constructor prevents instances.
	 */
	public static class UserLockStatusConverter {

		private UserLockStatusConverter() {
		}

		static public String convertToDatabaseColumn(UserLockStatus attribute) {
			// NONE and null are both stored as a null column value, so NONE is never written as
			// text.
			if (attribute != NONE && attribute != null) {
				return attribute.toString();
			}
			return null;
		}

		static public UserLockStatus convertToEntityAttribute(String dbData) {
			// Any text other than null or empty must match a constant name exactly, including
			// case; otherwise valueOf throws IllegalArgumentException.
			return Strings.isNullOrEmpty(dbData) ? NONE : UserLockStatus.valueOf(dbData);
		}

		/**
		 * Форматирует состояние блокировки пользователя
		 *
		 * @param lockStatus  состояние блокировки
		 * @param lockDate   дата блокировки пользователя
		 * @param unLockDate дата разблокировки пользователя
		 * @return текстовое описание состояния блокировки
		 */
		static public String formatUserStatus(UserLockStatus lockStatus, Date lockDate, Date unLockDate) {
			String lockStatusMsg = "";
			// States without a case here, NONE, TO_DELETED and DELETED, as well as a null state,
			// leave the message empty.
			if (lockStatus != null)
				switch (lockStatus) {
					case EXPIRED:
						lockStatusMsg = Messages.Secadmin_LockStatus_Expired;
						break;
					case LOCKED:
						lockStatusMsg = Messages.Secadmin_LockStatus_Locked;
						break;
					case TO_EXPIRE:
						lockStatusMsg = Messages.Secadmin_LockStatus_ToExpire;
						break;
					case TO_LOCK:
						lockStatusMsg = Messages.Secadmin_LockStatus_ToLock;
						break;
					case TO_UNLOCK:
						lockStatusMsg = Messages.Secadmin_LockStatus_ToUnlock;
						break;
					default:
						break;
				}
			String pattern = "dd/MM/yyyy HH:mm";
			// A new formatter is made on each call, using the default time zone; a
			// SimpleDateFormat instance is not safe to share across threads.
			SimpleDateFormat simpleDateFormat = new SimpleDateFormat(pattern);
			// There are four cases. With no dates the result is the message plus "."; with one
			// date it uses the From template with that date; with both dates it uses FromTo, lock
			// date first. With an empty message and no dates the result is just ".".
			if (lockDate == null) {
				if (unLockDate == null) {
					return lockStatusMsg + ".";
				} else {
					return String.format(Messages.Secadmin_LockStatus_From, lockStatusMsg,
							simpleDateFormat.format(unLockDate));
				}
			} else {
				if (unLockDate == null) {
					return String.format(Messages.Secadmin_LockStatus_From, lockStatusMsg,
							simpleDateFormat.format(lockDate));
				} else {
					return String.format(Messages.Secadmin_LockStatus_FromTo, lockStatusMsg,
							simpleDateFormat.format(lockDate), simpleDateFormat.format(unLockDate));
				}
			}
		}
	}
}
