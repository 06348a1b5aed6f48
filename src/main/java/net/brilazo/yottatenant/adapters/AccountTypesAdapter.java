package net.brilazo.yottatenant.adapters;

import android.content.Context;
import android.widget.ArrayAdapter;

import java.util.List;

import net.brilazo.yottatenant.model.BankAccountType;

/**
 * Dropdown of bank account type descriptions, in list order. The base ArrayAdapter is given no
 * items, so the count and the items come from list through the overrides below.
 */
public class AccountTypesAdapter extends ArrayAdapter<String> {
    private List<BankAccountType> list;

    public AccountTypesAdapter(Context context, List<BankAccountType> list) {
        super(context, android.R.layout.simple_dropdown_item_1line);
        this.list = list;
    }

    @Override
    public int getCount() {
        return list.size();
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public String getItem(int position) {
        return list.get(position).description;
    }

    /**
     * Returns the position of the first type with this id, or -1 when none match.
     */
    public int getPositionForId(int typeId) {
        for (int i = 0; i < list.size(); i++) {
            if (list.get(i).bankAccountTypeId == typeId) {
                return i;
            }
        }
        return -1;
    }
}
