/*
 * Serves a gesture lock screen in two modes, chosen by the launch extra. In mode 0 it records a
 * new gesture: the user must draw it twice the same way, and then it is saved through
 * GesturePasswordStore and announced on EventBus. In mode 1 it checks a drawn gesture against the
 * stored one and opens MainActivity on a match. The GestureLockView callback drives both modes,
 * and in mode 0 the first drawing is kept in a field between callbacks.
 */
package com.prisaza.bitpocket;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;
import android.widget.TextView;
import android.widget.Toast;

import com.prisaza.bitpocket.config.Constants;
import com.prisaza.bitpocket.utils.GesturePasswordStore;
import com.github.leondevlifelog.gesturelockview.GestureLockView;

import org.greenrobot.eventbus.EventBus;

public class SetUnlockActivity extends BaseActivity {
    /**
     * Intent extra key that start() writes and onCreate reads to pass the mode value.
     */
    private static final String KEY_TYPE = "type";
    /**
     * Holds the first drawing in mode 0; an empty value means the next drawing counts as a first
     * entry.
     */
    private String gesPsd;//本地手势密码
    private TextView txtMsg;
    private GestureLockView gestureLockView;
    private int type;

    /**
     * Launches the screen with mode 0 to set a gesture or 1 to verify one; any other value leaves
     * onSuccess doing nothing.
     */
    public static void start(Context context, int type) {
        Intent intent = new Intent(context, SetUnlockActivity.class);
        intent.putExtra(KEY_TYPE, type);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A missing extra falls back to 0, so a plain launch enters set-gesture mode.
        type = getIntent().getIntExtra(KEY_TYPE, 0);
        setContentView(R.layout.activity_set_unlock);
        initView();
    }

    private void initView() {
        txtMsg = findViewById(R.id.txt_msg);
        gestureLockView = findViewById(R.id.ges_view);
        gestureLockView.setOnCheckPasswordListener(new GestureLockView.OnCheckPasswordListener() {

            @Override
            public void onSuccess(String password) {
               if (type == 0) {
                   if(TextUtils.isEmpty(gesPsd)) {
                       gesPsd = password;
                       txtMsg.setText(getString(R.string.gesture_enter_again));
                   } else if(!TextUtils.equals(gesPsd,password)){
                       // The second drawing differs, so the first is cleared and the user starts
                       // over: drawing A then B discards A, and the third drawing becomes the new
                       // first entry.
                       gesPsd = "";
                       txtMsg.setText(getString(R.string.gesture_connect_least_4));
                       Toast.makeText(SetUnlockActivity.this, getString(R.string.gesture_error), Toast.LENGTH_SHORT).show();
                   } else {
                       //保存手势密码
                       boolean saved = GesturePasswordStore.saveGesturePassword(SetUnlockActivity.this, password);
                       if (!saved) {
                           // 保存失败提示
                           Toast.makeText(SetUnlockActivity.this, getString(R.string.gesture_error), Toast.LENGTH_SHORT).show();
                           // Returns with gesPsd still holding the first drawing, so drawing the
                           // same gesture again retries the save.
                           return;
                       }
                       // 保存成功，发送事件并关闭
                       Message message = Message.obtain();
                       // The what field carries the set-password event code that EventBus
                       // subscribers receive.
                       message.what = Constants.EVENT_BUS_SET_UNLOCK_PASSWORD;
                       EventBus.getDefault().post(message);
                       finish();
                   }
               } else if (type == 1) {
                   // 验证手势密码
                   boolean isValid = GesturePasswordStore.verifyGesturePassword(SetUnlockActivity.this, password);
                   
                   if (isValid) {
                       // 验证通过，跳转到主页
                       Intent intent = new Intent(SetUnlockActivity.this, MainActivity.class);
                       startActivity(intent);
                       // Finishing after starting MainActivity keeps the lock screen off the back
                       // stack; a wrong gesture only shows a toast and allows unlimited further
                       // tries.
                       finish();
                   } else {
                       Toast.makeText(SetUnlockActivity.this, getString(R.string.gesture_error), Toast.LENGTH_SHORT).show();
                   }
               }
            }

            @Override
            public void onError(String error) {
                Toast.makeText(SetUnlockActivity.this, error, Toast.LENGTH_SHORT).show();
            }
        });
    }
}
