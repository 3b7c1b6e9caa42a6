/*
 * Edits a circular fence given by a name, a centre x and y, a radius and an alert type, prefilled
 * from intent extras and saved through FenceApi.saveFence. onCreate reads the extras into fields
 * and sets isExistingFence when a name was passed. initViews then copies the fields into the
 * inputs and locks the name box for an existing fence. The map button opens FenceMapActivity with
 * the current fields, and onActivityResult writes the returned centre and radius into both the
 * fields and the boxes. SaveClickListener reparses every box into the fields and starts the save
 * only when all pass; showResult then closes with code 100 or shows a failure toast.
 */
package com.cynora.beidouview.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.cynora.beidouview.R;
import com.cynora.beidouview.api.FenceApi;
import com.cynora.beidouview.api.HttpRequest;
import com.cynora.beidouview.util.ParseUtils;

/**
 * 围栏编辑页面Activity。
 * 
 */
public class FenceEditActivity extends TemplateActivity
{
    /*
     * 页面组件
     */
    
    private EditText nameInput; // 围栏名称输入框
    
    private EditText xInput; // 中心点X输入框
    
    private EditText yInput; // 中心点Y输入框
    
    private EditText radiusInput; // 半径输入框
    
    private RadioGroup typeSelector; // 围栏类型选择
    
    /*
     * 页面数据
     */
    private String fenceName = null; // 围栏名
    
    /**
     * -999999 is the value this class treats as absent: getDoubleExtra falls back to it, initViews
     * leaves the matching box empty for it, and the save check rejects it.
     */
    private double x; // 中心x坐标
    
    private double y; // 中心y坐标
    
    private double radius; // 围栏半径
    
    /**
     * Holds the text of a radio button label, not an id; it starts from the "type" extra and is
     * replaced whenever the radio selection changes.
     */
    private String alertType; // 围栏警戒类型
    
    /**
     * Set from whether the intent carried a fence name and passed to saveFence, so a new fence and
     * an edit go through the same call.
     */
    private boolean isExistingFence = false; // 是否已存在的围栏
    
    private void initViews()
    {
        // 滚动条布局
        ScrollView scrollView = (ScrollView) this.findViewById(R.id.fence_edit_scrollView);
        scrollView.setOnTouchListener(new TemplateActivity.HideKeyboardTouchListener());
        
        // 围栏名称输入框
        nameInput = (EditText) findViewById(R.id.fence_edit_name_input);
        if (fenceName != null)
        {
            nameInput.setText(fenceName);
            // An existing fence keeps its name; the save handler still reads this box, so the name
            // sent is the trimmed passed-in name.
            nameInput.setEnabled(false);
        }
        
        // 中心X坐标输入框
        xInput = (EditText) findViewById(R.id.fence_edit_x_input);
        if (x != -999999)
        {
            // Concatenation prints doubles in Java form, so 5 shows as "5.0" and 116.4 as "116.4".
            xInput.setText(x + "");
        }
        
        // 中心Y坐标输入框
        yInput = (EditText) findViewById(R.id.fence_edit_y_input);
        if (y != -999999)
        {
            yInput.setText(y + "");
        }
        
        // 围栏半径输入框
        radiusInput = (EditText) findViewById(R.id.fence_edit_radius_input);
        if (radius != -999999)
        {
            radiusInput.setText(radius + "");
        }
        
        // 从地图中选择
        TextView mapButton = (TextView) findViewById(R.id.fence_edit_map_button);
        mapButton.setOnClickListener(new View.OnClickListener()
        {
            
            @Override
            public void onClick(View v)
            {
                Intent intent = new Intent();
                // These are the fields, not the boxes, so numbers typed but not yet saved are not
                // passed; an unset value goes as -999999.
                intent.putExtra("x", x);
                intent.putExtra("y", y);
                intent.putExtra("radius", radius);
                intent.setClass(FenceEditActivity.this, FenceMapActivity.class);
                FenceEditActivity.this.startActivityForResult(intent, 601);
            }
        });
        
        // 警戒类型选择
        typeSelector = (RadioGroup) findViewById(R.id.fence_edit_type_selector);
        if (typeSelector != null)
        {
            // The listener is attached before the initial radio is checked below, so that
            // setChecked call fires it and rewrites alertType with the checked button's text.
            typeSelector.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener()
            {
                @Override
                public void onCheckedChanged(RadioGroup group, int checkedId)
                {
                    RadioButton radioButton = (RadioButton) FenceEditActivity.this.findViewById(checkedId);
                    alertType = radioButton.getText() + "";
                }
            });
        }
        else
        {
            // Without the selector no type can be chosen, so the save check on alertType always
            // fails.
            alertType = null;
        }
        // A radio is checked only when the type equals one of the four label strings; any other
        // passed value stays in alertType with nothing checked and still passes the save check.
        if (alertType != null)
        {
            if (getString(R.string.out_fence_alert).equals(alertType))
            {
                ((RadioButton) FenceEditActivity.this.findViewById(R.id.fence_edit_out_alert)).setChecked(true);
            }
            else if (getString(R.string.in_fence_alert).equals(alertType))
            {
                ((RadioButton) FenceEditActivity.this.findViewById(R.id.fence_edit_in_alert)).setChecked(true);
            }
            else if (getString(R.string.out_fence_inform).equals(alertType))
            {
                ((RadioButton) FenceEditActivity.this.findViewById(R.id.fence_edit_out_inform)).setChecked(true);
            }
            else if (getString(R.string.in_fence_inform).equals(alertType))
            {
                ((RadioButton) FenceEditActivity.this.findViewById(R.id.fence_edit_in_inform)).setChecked(true);
            }
        }
        
        // 取消按钮
        ImageButton backButton = (ImageButton) findViewById(R.id.fence_edit_back_button);
        backButton.setOnClickListener(new View.OnClickListener()
        {
            
            @Override
            public void onClick(View v)
            {
                // Back returns 101 with the incoming intent, while a finished save returns 100,
                // letting the caller tell them apart.
                setResult(101, getIntent());
                FenceEditActivity.this.finish();
            }
        });
        
        // 保存按钮
        TextView saveButton = (TextView) findViewById(R.id.fence_edit_save_button);
        saveButton.setOnClickListener(new SaveClickListener());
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
            FenceEditActivity.this.finish();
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
            session = FenceApi.saveFence(new HttpRequest(), fenceName, alertType, x, y, radius, isExistingFence, "FenceEditActivity");
            // Unboxing throws if the session or its result is null or not a Boolean, and the catch
            // turns that into failure.
            boolean result = (Boolean) session.getResult();
            if (result)
            {
                success = true;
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
    
    /*
     * (non-Javadoc)
     * 
     * @see android.app.Activity#onActivityResult(int, int, android.content.Intent)
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent)
    {
        // The request code is not checked, so any child that returns 100 with an intent updates
        // the fields.
        if (resultCode == 100 && intent != null)
        {
            // Missing extras fall back to -999999, which is then written into the box as
            // "-999999.0".
            this.x = intent.getDoubleExtra("x", -999999);
            this.y = intent.getDoubleExtra("y", -999999);
            this.radius = intent.getDoubleExtra("radius", -999999);
            // 中心X坐标输入框
            xInput.setText(x + "");
            // 中心Y坐标输入框
            yInput.setText(y + "");
            // 围栏半径输入框
            radiusInput.setText(radius + "");
        }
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
        this.setContentView(R.layout.activity_fence_edit); // 设置layout
        
        Intent intent = this.getIntent(); // 取出传递过来的intent变量
        fenceName = intent.getStringExtra("fence");
        x = intent.getDoubleExtra("x", -999999);
        y = intent.getDoubleExtra("y", -999999);
        radius = intent.getDoubleExtra("radius", -999999);
        alertType = intent.getStringExtra("type");
        // A passed name means the fence already exists, which also locks the name box in
        // initViews.
        isExistingFence = fenceName != null;
        this.initViews(); // 初始化页面布局
    }
    
    /*
     * 内部类
     */
    
    class SaveClickListener implements View.OnClickListener
    {
        @Override
        public void onClick(View v)
        {
            // Every field is checked in turn rather than stopping at the first error, so each bad
            // box gets its own error mark and focus ends on the last failing one in the order
            // name, type, x, y, radius.
            View focusView = null;
            boolean cancel = false;
            
            // 围栏名
            nameInput.setError(null);
            // The fields are overwritten with the parsed input even when validation later cancels,
            // so a following map click sends these values.
            fenceName = nameInput.getText().toString().trim();
            if (fenceName.length() == 0)
            {
                nameInput.setError(FenceEditActivity.this.getString(R.string.message_invalid_data));
                focusView = nameInput;
                cancel = true;
            }
            
            // 围栏类型
            if (alertType == null)
            {
                // A RadioGroup has no setError, so a missing type is reported with a toast
                // instead.
                focusView = typeSelector;
                Toast.makeText(getApplicationContext(), R.string.message_invalid_data, Toast.LENGTH_LONG).show();
                cancel = true;
            }
            
            // X坐标
            xInput.setError(null);
            String xString = xInput.getText().toString().trim();
            // A parse result equal to -999999 is rejected, and y and radius below are checked the
            // same way.
            x = ParseUtils.parseDouble(xString);
            if (x == -999999)
            {
                xInput.setError(FenceEditActivity.this.getString(R.string.message_invalid_data));
                focusView = xInput;
                cancel = true;
            }
            
            // Y坐标
            yInput.setError(null);
            String yString = yInput.getText().toString().trim();
            y = ParseUtils.parseDouble(yString);
            if (y == -999999)
            {
                yInput.setError(FenceEditActivity.this.getString(R.string.message_invalid_data));
                focusView = yInput;
                cancel = true;
            }
            
            // 围栏半径
            radiusInput.setError(null);
            String radiusString = radiusInput.getText().toString().trim();
            radius = ParseUtils.parseDouble(radiusString);
            if (radius == -999999)
            {
                radiusInput.setError(FenceEditActivity.this.getString(R.string.message_invalid_data));
                focusView = radiusInput;
                cancel = true;
            }
            
            if (cancel)
            {
                // 有错误，取消提交，提示错误
                focusView.requestFocus();
            }
            else
            {
                // trySubmit reads the fields assigned above, so they must be set before the task
                // starts.
                new SubmitTask().execute();
            }
        }
    }
}
