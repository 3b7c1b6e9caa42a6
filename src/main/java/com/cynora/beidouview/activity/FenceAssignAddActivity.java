/*
 * Lets the user subscribe terminals to one fence. The fence name arrives in the "fence" intent
 * extra and is shown read-only. The terminal names are fetched and drawn as one checkbox each, and
 * save sends the checked names with the fence. loadData starts the fetch, trySubmitAlt stores the
 * list in terminalNames, and showAltResult reads that field to build the checkboxes, so it must
 * run only after the list is stored. Checkbox listeners keep selectedTerminals in step with the
 * ticks, trySubmit sends that list, and showResult closes the page with code 100 on success or
 * shows a failure toast.
 */
package com.cynora.beidouview.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.cynora.beidouview.R;
import com.cynora.beidouview.api.FenceApi;
import com.cynora.beidouview.api.MonitorApi;
import com.cynora.beidouview.api.HttpRequest;
import com.cynora.beidouview.util.ParseUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * 围栏订阅管理Activity。
 * 
 */
public class FenceAssignAddActivity extends TemplateActivity
{
    /*
     * 页面组件
     */
    
    private LinearLayout layout;
    
    /**
     * Disabled in initViews, so its text never changes fenceName; the save check reads the field,
     * not this box.
     */
    private EditText fenceInput;
    
    /*
     * 页面数据
     */
    
    /**
     * 所有终端名称列表
     */
    private List<String> terminalNames = null;
    
    /**
     * 已选中终端名称列表
     */
    private List<String> selectedTerminals = null;
    
    /**
     * 要订阅的围栏名称
     */
    private String fenceName;
    
    private void initViews()
    {
        // 复选框列表布局
        layout = (LinearLayout) this.findViewById(R.id.fence_assign_add_layout);
        
        // 围栏输入
        fenceInput = (EditText) findViewById(R.id.fence_assign_add_fence_input);
        fenceInput.setText(fenceName);
        fenceInput.setEnabled(false);
        
        // 取消按钮
        ImageButton backButton = (ImageButton) findViewById(R.id.fence_assign_add_back_button);
        backButton.setOnClickListener(new View.OnClickListener()
        {
            
            @Override
            public void onClick(View v)
            {
                // Back returns 101 with the incoming intent unchanged, while showResult returns
                // 100 for a completed save, so the caller can tell the two apart.
                setResult(101, getIntent());
                FenceAssignAddActivity.this.finish();
            }
        });
        
        // 保存按钮
        TextView saveButton = (TextView) findViewById(R.id.fence_assign_add_save_button);
        saveButton.setOnClickListener(new View.OnClickListener()
        {
            
            @Override
            public void onClick(View v)
            {
                // fenceName only comes from the intent, so a missing or blank "fence" extra leaves
                // the page unable to save.
                if (fenceName == null || fenceName.trim().length() == 0)
                {
                    fenceInput.setError(getString(R.string.message_field_required));
                    fenceInput.requestFocus();
                }
                else
                {
                    // An empty or null list means the terminal query failed or found nothing, so
                    // saving is blocked. An empty selection is still allowed through.
                    if (terminalNames == null || terminalNames.size() == 0)
                    {
                        Toast.makeText(getApplicationContext(), R.string.message_invalid_data, Toast.LENGTH_SHORT)
                                .show();
                    }
                    else
                    {
                        new SubmitTask().execute();
                    }
                }
            }
        });
    }
    
    private void loadData()
    {
        // Both lists and the checkbox layout are reset before the fetch, so calling loadData again
        // neither stacks a second set of checkboxes nor keeps ticks from the earlier list.
        terminalNames = new ArrayList<String>();
        selectedTerminals = new ArrayList<String>();
        layout.removeAllViews();
        new AltSubmitTask().execute();
    }
    
    /*
     * 异步执行保存操作
     */
    
    @Override
    protected void showResult(Boolean result)
    {
        Context context = getApplicationContext();
        if (result)
        {
            // 保存成功，关闭页面
            setResult(100, new Intent());
            FenceAssignAddActivity.this.finish();
        }
        else
        {
            // 显示保存失败
            Toast.makeText(context, R.string.message_failure, Toast.LENGTH_LONG).show();
        }
    }
    
    @Override
    protected boolean trySubmit()
    {
        boolean success = false;
        try
        {
            // The checked terminal names are joined into one value and sent together with the fence
            // being subscribed. The last argument names the calling page.
            session = FenceApi.addFenceSubscription(new HttpRequest(), ParseUtils.joinStrings(selectedTerminals), fenceName, "FenceAssignAddActivity");
            // A null session or result, or an unsuccessful call, counts as failure without any
            // parsing.
            if (session != null && session.getResult() != null && session.isSuccess())
            {
                // The result text is read as a count, and only a value above zero is success; for
                // example "3" succeeds while "0" fails.
                int count = ParseUtils.parseInt(session.getResult().toString());
                if (count > 0)
                {
                    success = true;
                }
                else
                {
                    success = false;
                }
            }
            else
            {
                success = false;
            }
        }
        catch (Exception e)
        {
            success = false;
        }
        return success;
    }
    
    @Override
    protected void showAltResult(Boolean result)
    {
        // The Boolean argument is not consulted; what is drawn depends only on terminalNames, so a
        // failed or empty fetch leaves the layout empty.
        if (terminalNames == null || terminalNames.size() == 0)
        {
        }
        else
        {
            for (int i = 0; i < terminalNames.size(); i++)
            {
                // 创建并初始化一个CheckBox
                String item = terminalNames.get(i);
                CheckBox checkBox = new CheckBox(this);
                checkBox.setText(item);
                checkBox.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT));
                checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
                {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
                    {
                        // Reading the text from the button that fired, rather than the loop
                        // variable, gives that box's name; appending "" turns the CharSequence
                        // into a String so contains and remove compare by string equality.
                        String item = buttonView.getText() + "";
                        if (isChecked)
                        {
                            // The contains checks keep selectedTerminals free of duplicates.
                            // Identical names in terminalNames would share one entry, and unchecking
                            // either box removes it.
                            if (!selectedTerminals.contains(item))
                            {
                                selectedTerminals.add(item);
                            }
                        }
                        else
                        {
                            if (selectedTerminals.contains(item))
                            {
                                selectedTerminals.remove(item);
                            }
                        }
                    }
                });
                layout.addView(checkBox);
            }
        }
    }
    
    @Override
    protected boolean trySubmitAlt()
    {
        boolean success = false;
        List<String> result = null;
        try
        {
            session = MonitorApi.getTerminalNames(new HttpRequest(), "fence", "FenceAssignAddActivity");
            if (session != null && session.getResult() != null && session.isSuccess())
            {
                // The cast expects a String result; any other type throws and is caught below as
                // failure.
                String record = (String) session.getResult();
                if (record == null)
                {
                    result = null;
                }
                else
                {
                    // A comma-separated reply such as "T1,T2" becomes two names, and so two
                    // checkboxes.
                    result = ParseUtils.splitByComma(record);
                }
                success = true;
            }
            else
            {
                result = null;
                success = false;
            }
        }
        catch (Exception e)
        {
            result = null;
            success = false;
        }
        // terminalNames is set on every path, to null after a failure, and a null list later
        // blocks saving in the save click handler.
        terminalNames = result;
        return success;
    }
    
    /*
     * 重写父类方法
     */
    
    /*
     * (non-Javadoc)
     * 
     * @see android.app.Activity#onCreate(android.os.Bundle)
     */
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState); // 调用父类方法
        this.setContentView(R.layout.activity_fence_assign_add); // 设置layout
        // Read before initViews, which puts this value into the locked fence box.
        fenceName = this.getIntent().getStringExtra("fence");
        this.initViews(); // 初始化页面布局
        this.loadData();
    }
    
}
