/*
 * Persists a single MasterTable record through the inherited dbService. Reads return the first
 * stored row, or null when there is none. updateMasterTable deletes every MasterTable row before
 * saving the new one, so later reads return it.
 */
package net.brilazo.yottatenant.controller;

import android.content.Context;

import java.util.List;

import net.brilazo.yottatenant.db.DbController;
import net.brilazo.yottatenant.api.result.MasterTable;

public class MasterTableController extends DbController {
	
	public MasterTableController(Context context) {
		super(context);
	}

	public synchronized void saveMasterTable(MasterTable masterTable){
		dbService.save(masterTable);
	}
	
	public synchronized MasterTable getMasterTable(){
        MasterTable masterTable = null;
        List<MasterTable> masterTables = dbService.getResults(MasterTable.class);
		if(masterTables.size()>0){
            masterTable = masterTables.get(0);
		}
		return masterTable;
	}
	
	public void updateMasterTable(MasterTable masterTable){
		dbService.delete(MasterTable.class);
		dbService.save(masterTable);
	}
}
