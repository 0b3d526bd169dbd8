/*
 * Keeps payment data in two MIDP record stores. One int is stored as record 1 of "FeeForGame", and
 * order fields go as UTF strings into "FeeOrderAndcontent". Each writer opens its store, creating
 * it when absent, serialises through a DataOutputStream into a byte array and then writes that
 * array. Each reader opens the same store and decodes record 1. Every exception is swallowed, so
 * callers get defaults (0, or an array with null entries) instead of errors.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.rms.RecordStore;

public class FeeStore {

	public static void saveGameFee(int[] feeJffs) {
		RecordStore rs = null;
		ByteArrayOutputStream baos = null;
		DataOutputStream daos = null;
		try {
			rs = RecordStore.openRecordStore("FeeForGame", true);
			baos = new ByteArrayOutputStream();
			daos = new DataOutputStream(baos);
			daos.writeInt(feeJffs[0]);
			byte[] b = baos.toByteArray();
			// getRecord(1) throws when record 1 does not exist yet, so the inner catch adds it; in
			// a new store that first addRecord becomes record 1.
			try {
				// A null result means record 1 exists but holds no data, and it is then also
				// appended rather than overwritten.
				if (rs.getRecord(1) != null) {
					rs.setRecord(1, b, 0, b.length);
				} else {
					rs.addRecord(b, 0, b.length);
				}
			} catch (Exception e2) {
				rs.addRecord(b, 0, b.length);
			}

		} catch (Exception e2) {

		} finally {
			try {
				rs.closeRecordStore();
				daos.flush();
				daos.close();
				baos.close();
				baos = null;
				daos = null;
			} catch (Exception e2) {
			}
		}
	}

	public static void saveOrderRecord(String cpId, String gameId,
			String actionId, String machineId, int price, int count,
			String imsi, int payState) {
		RecordStore rs = null;
		ByteArrayOutputStream baos = null;
		DataOutputStream daos = null;
		try {
			// Each call appends a new record, so the store grows by one record per saved order.
			rs = RecordStore.openRecordStore("FeeOrderAndcontent", true);
			baos = new ByteArrayOutputStream();
			daos = new DataOutputStream(baos);
			daos.writeUTF(cpId);
			daos.writeUTF(gameId);
			// writeUTF cannot take null, so missing action and machine IDs are stored as empty
			// strings.
			if (actionId == null) {
				daos.writeUTF("");
			} else {
				daos.writeUTF(actionId);
			}
			if (machineId == null) {
				daos.writeUTF("");
			} else {
				daos.writeUTF(machineId);
			}
			// Numbers are stored as decimal strings, so all fields read back with readUTF.
			daos.writeUTF(price + "");
			daos.writeUTF(count + "");
			daos.writeUTF(imsi);
			daos.writeUTF(payState + "");
			byte[] b = baos.toByteArray();
			try {
				rs.addRecord(b, 0, b.length);
			} catch (Exception e1) {

			}
		} catch (Exception e2) {

		} finally {
			try {
				rs.closeRecordStore();
				daos.flush();
				daos.close();
				baos.close();
				baos = null;
				daos = null;
			} catch (Exception e2) {
			}
		}
	}

	public static int loadGameFee(int which) {
		RecordStore rs = null;
		ByteArrayInputStream bais = null;
		DataInputStream dais = null;
		int price = 0;
		try {
			rs = RecordStore.openRecordStore("FeeForGame", true);
			// Only record 1 is read; when it is missing, the exception leaves price at 0.
			byte[] jff = rs.getRecord(1);
			bais = new ByteArrayInputStream(jff);
			dais = new DataInputStream(bais);
			// Only selector 0 reads a value; any other selector returns 0.
			switch (which) {
			case 0:
				price = dais.readInt();
				break;

			default:
				break;
			}

		} catch (Exception e2) {

		} finally {
			try {
				if (dais != null) {
					dais.close();
					bais.close();
					rs.closeRecordStore();
					bais = null;
					dais = null;
					rs = null;
				}

			} catch (Exception e2) {
			}
		}
		return price;
	}

	public static String[] loadOrderRecord() {
		RecordStore rs = null;
		ByteArrayInputStream bais = null;
		DataInputStream dais = null;
		String[] feeInfo = new String[9];
		try {
			rs = RecordStore.openRecordStore("FeeOrderAndcontent", true);
			byte[] jff = rs.getRecord(1);
			bais = new ByteArrayInputStream(jff);
			dais = new DataInputStream(bais);
			// Fields are read in order; a failed read ends the loop and leaves the remaining
			// entries null.
			for (int i = 0; i < feeInfo.length; i++) {
				feeInfo[i] = dais.readUTF();
			}
		} catch (Exception e2) {

		} finally {
			try {
				if (dais != null) {
					dais.close();
					bais.close();
					rs.closeRecordStore();
					bais = null;
					dais = null;
					rs = null;
				}

			} catch (Exception e2) {
			}
		}
		return feeInfo;
	}
}
