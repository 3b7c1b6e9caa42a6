/*
 * Keeps contacts in the MateContact table, one row per contact. Each row has a type of
 * BeidouDevice, Phone or CenterAccount plus a device card and, depending on type, a phone number
 * or an account. Each save method first looks for an identical row with the matching query method
 * and inserts only when none exists, so a repeated save returns false instead of adding a
 * duplicate. Lookups escape caller values with DatabaseUtils.sqlEscapeString and go through the
 * inherited queryOne, while the list and delete helpers pass a where clause that begins with "
 * WHERE". getDisplayName turns a stored row back into a localized label.
 */
package com.cynora.beidouview.mate.table;

import android.content.Context;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.cynora.beidouview.R;
import com.cynora.beidouview.database.AppAttributeTable;
import com.cynora.beidouview.database.BaseTable;

import java.util.List;

import org.json.JSONObject;

/**
 * 联系人数据表访问类
 */
public class ContactDao extends AppAttributeTable {

    public static final String[] columnNames={"id","type","card","phone","account"};

    public static final String[] columnTypes={"INTEGER","TEXT","TEXT","TEXT","TEXT"};

    /**
     * Only id, type and card carry NOT NULL, because phone and account are each used by one type
     * only.
     */
    public static final String[] columnConstraints={"NOT NULL","NOT NULL","NOT NULL","",""};

    public static final String[] indexes={};

    @Override
    protected String getTableName() {
        return "MateContact";
    }

    @Override
    protected String[] getColumnNames() {
        return columnNames;
    }

    @Override
    protected String[] getColumnTypes() {
        return columnTypes;
    }

    @Override
    protected String getLogTag() {
        return "TableMateContact";
    }

    public static void initSchema(SQLiteDatabase database){
        BaseTable.createTable(database,"MateContact",columnNames,columnTypes,columnConstraints,"id",indexes);
    }

    /**
     * Returns true only when the card is not yet stored as a BeidouDevice and the insert succeeds.
     * A null argument, an existing row or an exception all give false.
     */
    public static boolean saveBeidouDevice(Context context, String deviceCard){
        if(context != null && deviceCard != null){
            try {
                JSONObject oldRecord = queryBeidouDevice(context,deviceCard);
                if(oldRecord == null){
                    // 构造保存信息
                    JSONObject newRecord = new JSONObject();
                    newRecord.put("type","BeidouDevice");
                    newRecord.put("card",deviceCard);

                    return insert(context,new ContactDao(),newRecord);
                }

                return false;
            }
            catch (Exception e){
                Log.e("TableMateContact", e.toString());
                return false;
            }
        }

        return false;
    }

    /**
     * Uniqueness is checked per pair of card and phone, so the same phone under two cards yields
     * two rows.
     */
    public static boolean savePhone(Context context, String deviceCard, String phone){
        if(context != null && deviceCard != null && phone != null){
            try {
                JSONObject oldRecord = queryPhone(context,deviceCard,phone);
                if(oldRecord == null){
                    // 构造保存信息
                    JSONObject newRecord = new JSONObject();
                    newRecord.put("type","Phone");
                    newRecord.put("card",deviceCard);
                    newRecord.put("phone",phone);

                    return insert(context,new ContactDao(),newRecord);
                }

                return false;
            }
            catch (Exception e){
                Log.e("TableMateContact", e.toString());
                return false;
            }
        }

        return false;
    }

    /**
     * Follows the same pattern as savePhone with account in place of phone, so the pair of card
     * and account decides whether a row already exists.
     */
    public static boolean saveCenterAccount(Context context, String deviceCard, String account){
        if(context != null && deviceCard != null && account != null){
            try {
                JSONObject oldRecord = queryCenterAccount(context,deviceCard,account);
                if(oldRecord == null){
                    // 构造保存信息
                    JSONObject newRecord = new JSONObject();
                    newRecord.put("type","CenterAccount");
                    newRecord.put("card",deviceCard);
                    newRecord.put("account",account);

                    return insert(context,new ContactDao(),newRecord);
                }

                return false;
            }
            catch (Exception e){
                Log.e("TableMateContact", e.toString());
                return false;
            }
        }

        return false;
    }

    /**
     * Negative ids are skipped without touching the database. Any exception from deleteWhere is
     * swallowed, so callers cannot tell whether a row was removed.
     */
    public static void deleteById(Context context,int id){
        if(id >= 0){
            try {
                // deleteWhere receives the clause with its leading WHERE keyword, unlike queryOne
                // below, which takes the bare condition.
                deleteWhere(context,"MateContact"," WHERE id="+id);
            }
            catch (Exception e){
                // 忽略
            }
        }
    }

    public static JSONObject queryById(Context context,int id){
        if(context != null && id >= 0){
            return queryOne(context,new ContactDao(),"id="+id);
        }
        else{
            return null;
        }
    }

    /**
     * Builds the label from the type's string resource, a space and the card. For Phone and
     * CenterAccount it then adds a colon and the second field, so a Phone row with card 123 and
     * phone 456 becomes the phone label followed by " 123:456". An unknown type, a null object or
     * a missing field (getString throws) gives null.
     */
    public static String getDisplayName(Context context, JSONObject object){
        if(object != null){
            try {
                switch (object.getString("type")){
                    case "BeidouDevice":
                        return context.getString(R.string.beidou_device)+" "+object.getString("card");
                    case "Phone":
                        return context.getString(R.string.phone)+" "+object.getString("card")+":"+object.getString("phone");
                    case  "CenterAccount":
                        return context.getString(R.string.center_account)+" "+object.getString("card")+":"+object.getString("account");
                    default:
                        return null;
                }
            }
            catch (Exception e){
                return null;
            }
        }

        return null;
    }

    public static JSONObject queryBeidouDevice(Context context,String deviceCard){
        if(context != null && deviceCard != null){
            // sqlEscapeString wraps the card in single quotes and doubles any quote inside it, so
            // a card like O'1 becomes 'O''1' and stays one literal within the condition.
            return queryOne(context,new ContactDao(),"type='BeidouDevice' AND card="+DatabaseUtils.sqlEscapeString(deviceCard));
        }
        else{
            return null;
        }
    }

    public static JSONObject queryPhone(Context context,String deviceCard,String phone){
        if(context != null && deviceCard != null && phone != null){
            return queryOne(context,new ContactDao(),"type='Phone' AND card="+DatabaseUtils.sqlEscapeString(deviceCard)+" AND phone="+DatabaseUtils.sqlEscapeString(phone));
        }
        else{
            return null;
        }
    }

    public static JSONObject queryCenterAccount(Context context,String deviceCard,String account){
        if(context != null && deviceCard != null && account != null){
            return queryOne(context,new ContactDao(),"type='CenterAccount' AND card="+DatabaseUtils.sqlEscapeString(deviceCard)+" AND account="+DatabaseUtils.sqlEscapeString(account));
        }
        else{
            return null;
        }
    }

    /**
     * Returns every BeidouDevice row in the order queryList yields them, or null for a null
     * context. queryPhones and queryAccounts follow the same shape for their own types.
     */
    public static List<JSONObject> queryDevices(Context context){
        if(context != null){
            String where = " WHERE type='BeidouDevice'";

            return queryList(context, new ContactDao(),where);
        }
        else{
            return null;
        }
    }

    public static List<JSONObject> queryPhones(Context context){
        if(context != null){
            String where = " WHERE type='Phone'";

            return queryList(context, new ContactDao(),where);
        }
        else{
            return null;
        }
    }

    public static List<JSONObject> queryAccounts(Context context){
        if(context != null){
            String where = " WHERE type='CenterAccount'";

            return queryList(context, new ContactDao(),where);
        }
        else{
            return null;
        }
    }
}
