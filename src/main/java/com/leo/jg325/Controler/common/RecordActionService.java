/*
 * Keeps a process-wide list of ActionRecord objects, records new ones and persists them in the
 * "operatorRecord" SharedPreferences under keys "0", "1" and so on, each holding the record's
 * generalStringData string. The static context must be set before the first getInstance, because
 * the constructor loads stored records with it. A recording runs createRecord, then pushAction for
 * each step, then closeRecord to name it and add it to the list; selectRecord makes a stored
 * record current instead.
 */
package com.leo.jg325.Controler.common;

import android.content.Context;
import android.content.SharedPreferences;
import android.widget.Toast;

import com.leo.jg325.Controler.jgremoter.Action;
import com.leo.jg325.Controler.jgremoter.ActionRecord;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class RecordActionService {
	private static List<ActionRecord> actionRecordT = new ArrayList<ActionRecord>();
	public static ActionRecord curActionRecord = null;
	public static Context context = null;
	private static RecordActionService instance = null;

	public static RecordActionService getInstance() {
		if (instance == null)
			instance = new RecordActionService(context);
		return instance;
	}

	private RecordActionService(Context inContext) {
		context = inContext;
		loadAll();
	}

	public static List<ActionRecord> getActionRecordT() {
		return actionRecordT;
	}

	public static void setActionRecordT(List<ActionRecord> actionRecordT) {
		RecordActionService.actionRecordT = actionRecordT;
	}

	/**
	 * Only storage is cleared; actionRecordT still holds the records, so a later saveAll writes
	 * them back.
	 */
	public void cleanAllRecord() {
		SharedPreferences.Editor settingEd = getContext().getSharedPreferences("operatorRecord", Context.MODE_PRIVATE).edit();
		settingEd.clear();
		settingEd.commit();
		Toast.makeText(getContext(), "clean all record ok!", Toast.LENGTH_LONG).show();
	}

	private void loadAll() {
		try {
			SharedPreferences load = getContext().getSharedPreferences("operatorRecord", Context.MODE_PRIVATE);
			String tempData = "";
			int i = 0;
			// Reads keys from "0" upward until getString returns the "EOF" default for an absent
			// key; any Throwable ends loading quietly and keeps the records added so far.
			while (!tempData.equals("EOF")) {
				tempData = load.getString("" + i, "EOF");
				actionRecordT.add(new ActionRecord().parseStringData(tempData));
				i++;
			}
		} catch (Throwable t) {
		}
	}

	public void saveAll() {
		SharedPreferences.Editor settingEd = getContext().getSharedPreferences("operatorRecord", Context.MODE_PRIVATE).edit();
		int i = 0;
		// Clearing first removes high-numbered keys left by a longer earlier list, such as a
		// stored "3" after the list shrinks to three records.
		settingEd.clear();
		for (ActionRecord actionRecord : actionRecordT) {
			settingEd.putString("" + i, actionRecord.generalStringData());
			i++;
		}
		settingEd.commit();
		Toast.makeText(getContext(), "save record ok!", Toast.LENGTH_LONG).show();
	}

	private Context getContext() {
		return context;
	}

	public void createRecord() {
		curActionRecord = new ActionRecord(Calendar.getInstance());
	}

	public void closeRecord(String keyName) {
		curActionRecord.setEndTime(Calendar.getInstance());
		curActionRecord.setKeyName(keyName);
		actionRecordT.add(curActionRecord);
	}

	public void pushAction(Action action) {
		// The previous last action's otherStartTime is stamped with now even when action is null;
		// curActionRecord must already be set by createRecord or selectRecord.
		if (curActionRecord.getActions().size() > 0)
			curActionRecord.getActions().get(curActionRecord.getActions().size() - 1).otherStartTime = Calendar
					.getInstance();
		if (action != null) {
			curActionRecord.getActions().add(action);
		}
	}

	public ActionRecord selectRecord(String keyName) {
		for (ActionRecord actionRecord : actionRecordT) {
			if (actionRecord.getKeyName().equals(keyName)) {
				curActionRecord = actionRecord;
				return actionRecord;
			}
		}
		return null;
	}

	public ActionRecord selectRecord(int idx) {
		curActionRecord = actionRecordT.get(idx);
		return curActionRecord;
	}
}
