/*
 * First step of a student sign-up. It checks the name, email, password, phone and gender fields,
 * stores them in mRegParams and swaps the form for OptionsRegFragment. mRegParams is public and
 * static, so it can be reached from any class without a reference to this activity, and it is
 * replaced with a fresh object each time the activity is created. setBarImage chooses the progress
 * image for step 1 or 2.
 */
package quavivo.maqraafatima;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import quavivo.maqraafatima.fragments.OptionsRegFragment;
import quavivo.maqraafatima.models.RegParamsClass;

public class RegisterActivity extends AppCompatActivity {

    public static RegParamsClass mRegParams;
    ImageView ivStep;
    ScrollView svForm;
    EditText txtName, txtEmail, txtPw, txtPhone;
    RadioButton rbFemale, rbMale;
    Button btnNext;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_register);
        mRegParams = new RegParamsClass();

        ((TextView) findViewById(R.id.titleTextView)).setText("تسجيل طالب جديد");
        ivStep = (ImageView) findViewById(R.id.stepImageView);
        svForm = (ScrollView) findViewById(R.id.formScrollView);
        txtName = (EditText) findViewById(R.id.nameEditText);
        txtEmail = (EditText) findViewById(R.id.emailEditText);
        txtPw = (EditText) findViewById(R.id.pwEditText);
        txtPhone = (EditText) findViewById(R.id.phoneEditText);
        rbFemale = (RadioButton) findViewById(R.id.femaleRadioButton);
        rbMale = (RadioButton) findViewById(R.id.maleRadioButton);
        btnNext = (Button) findViewById(R.id.nextButton);
        btnNext.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                next();
            }
        });
        setBarImage(1);
    }

    private void next() {
        String name = txtName.getText().toString().trim();
        String email = txtEmail.getText().toString().trim();
        // The password is not trimmed, unlike the other fields, so leading and trailing spaces are
        // kept.
        String pw = txtPw.getText().toString();
        String phone = txtPhone.getText().toString().trim();
        String msg = null;
        // Only the first empty field is reported. Gender passes when either of the two radio
        // buttons is checked.
        if (name.isEmpty())
            msg = "أدخل الاسم الكامل";
        else if (email.isEmpty())
            msg = "أدخل البريد الإلكتروني";
        else if (pw.isEmpty())
            msg = "أدخل كلمة المرور";
        else if (phone.isEmpty())
            msg = "أدخل رقم الجوال";
        else if (!rbFemale.isChecked() && !rbMale.isChecked())
            msg = "اختر الجنس";
        if (msg != null) {
            Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
            return;
        }
        mRegParams.setFullname(name);
        mRegParams.setEmail(email);
        mRegParams.setPassword(pw);
        mRegParams.setPhone(phone);
        // Gender is stored as a boolean that is true when the female button is checked.
        mRegParams.setGender(rbFemale.isChecked());

        // The form is hidden rather than removed, and the fragment goes into regFragmentPlace
        // without a back stack entry.
        svForm.setVisibility(View.GONE);
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.regFragmentPlace, OptionsRegFragment.newInstance("", "")).commit();
    }

    public void setBarImage(int step) {
        // Any step other than 2, including 1, shows the first-step image.
        ivStep.setImageResource(step == 2 ? R.drawable.reg_step2 : R.drawable.reg_step1);
    }

    public void back(View view) {
        onBackPressed();
    }
}
