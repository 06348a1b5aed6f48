/*
 * Groups lookup lists (bank account types, transaction sources, statuses and types, states, work
 * order categories and permissions) into one result, which also counts as a DbEntity<Object>. Each
 * list starts as an empty ArrayList, so reading a list that was never filled gives zero items
 * instead of null. The inherited success flag and message stay in the same object.
 */
package net.brilazo.yottatenant.api.result;

import java.util.ArrayList;
import java.util.List;

import net.brilazo.yottatenant.db.DbEntity;
import net.brilazo.yottatenant.model.BankAccountType;
import net.brilazo.yottatenant.model.State;
import net.brilazo.yottatenant.model.TransactionSource;
import net.brilazo.yottatenant.model.TransactionStatu;
import net.brilazo.yottatenant.model.TransactionType;
import net.brilazo.yottatenant.model.WorkOrderCategories;
import net.brilazo.yottatenant.model.WorkOrderPermissions;

public class MasterTable extends BaseResult implements DbEntity<Object> {
    public List<BankAccountType> bankAccountTypes = new ArrayList<BankAccountType>();
    public List<TransactionSource> transactionSources = new ArrayList<TransactionSource>();
    public List<TransactionStatu> transactionStatus = new ArrayList<TransactionStatu>();
    public List<TransactionType> transactionTypes = new ArrayList<TransactionType>();
    public List<State> states = new ArrayList<State>();
    public List<WorkOrderCategories> workOrderCategories = new ArrayList<WorkOrderCategories>();
    public List<WorkOrderPermissions> workOrderPermissions = new ArrayList<WorkOrderPermissions>();
}
