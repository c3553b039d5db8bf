package quavivo.maqraafatima;

import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Tells the student that the teacher is calling them now.
 */
public class StuWaitingActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // It only shows its layout. It loads nothing, and back simply leaves the screen.
        setContentView(R.layout.activity_stu_waiting);
    }

    public void back(View view) {
        onBackPressed();
    }
}
