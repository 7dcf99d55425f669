/*
 * Collects sign-up details and posts them to the user-registration script once the terms checkbox
 * is ticked. aceitarTermos ticks that box and shows the terms page in a WebView with a close
 * button, which fecharTermos hides again. registrar builds the form body in parametros and starts
 * SolicitaDados, which posts it on a worker thread. On success its result handler sets count and
 * calls onBackPressed to jump straight to MenuActivity.
 */
package br.com.fenleria.quizble;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Toast;

import com.github.rtoshiro.util.format.SimpleMaskFormatter;
import com.github.rtoshiro.util.format.text.MaskTextWatcher;

public class RegUserActivity extends AppCompatActivity {

    /**
     * Form body shared between registrar on the UI thread and doInBackground; it is set before
     * execute is called.
     */
    private String parametros = "";

    Button btnReg;
    private EditText eTxtUser, eTxtPass, eTxtName, eTxtEmail, eTxtBirth;
    private WebView webView;
    private ImageButton imageButton;
    private CheckBox checkBox;

    // Validação para voltar ao menu
    private int count = 0;

    // Connection Server
    private static final String STRING_URL = "https://server.example/registraUsuario.php";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_reg_user);

        // EditTexts
        eTxtUser = findViewById(R.id.eTxt_Usuario);
        eTxtPass = findViewById(R.id.eTxt_Senha);
        eTxtName = findViewById(R.id.eTxt_Nome);
        eTxtEmail = findViewById(R.id.eTxt_Email);
        eTxtBirth = findViewById(R.id.eTxt_Dt_Nasc);
        // Buttons
        btnReg = findViewById(R.id.btn_Registrar);
        // WebView and ImageButton
        webView = findViewById(R.id.web_View);
        imageButton = findViewById(R.id.image_Button);
        // CheckBox
        checkBox = findViewById(R.id.cBox_Termo);

        setMask();

    }

    public void registrar(View view) {
        // Only the checkbox gates the request; field contents are sent as typed, including empty
        // ones.
        if(checkBox.isChecked()) {
            parametros =    "user_id=" + ConexaoServer.codifica(eTxtUser.getText().toString()) + "&" +
                            "user_password=" + ConexaoServer.codifica(eTxtPass.getText().toString()) + "&" +
                            "user_name=" + ConexaoServer.codifica(eTxtName.getText().toString()) + "&" +
                            "user_email=" + ConexaoServer.codifica(eTxtEmail.getText().toString()) + "&" +
                            "user_dt_nasc=" + ConexaoServer.codifica(eTxtBirth.getText().toString());

            new SolicitaDados().execute(STRING_URL);
        } else {
            Toast.makeText(this, "É necessário concordar com os termos de serviço e políticas de privacidade para realizar o registro.",
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Opening the terms counts as acceptance, so the box is ticked before the page is shown.
     */
    public void aceitarTermos(View view) {
        if(!checkBox.isChecked()) {
            checkBox.setChecked(true);
        }
        webView.loadUrl("http://server.example/termos.html");
        webView.setVisibility(View.VISIBLE);
        imageButton.setVisibility(View.VISIBLE);
    }

    public void fecharTermos(View view) {
        webView.setVisibility(View.GONE);
        imageButton.setVisibility(View.GONE);
    }

    // Chama a MenuActivity
    public void backMenu(View view) {
        Intent goMenu = new Intent(RegUserActivity.this, MenuActivity.class);
        startActivity(goMenu);
        finish();
    }

    // Inserir máscara no EditText
    private void setMask() {
        // Each N takes a digit and the slashes are inserted, so typing 25121990 displays
        // 25/12/1990, and that text is what gets sent as user_dt_nasc.
        SimpleMaskFormatter smf = new SimpleMaskFormatter("NN/NN/NNNN");
        MaskTextWatcher mtw = new MaskTextWatcher(eTxtBirth, smf);
        eTxtBirth.addTextChangedListener(mtw);
    }

    @Override
    public void onBackPressed() {
        // The first press warns and sets count to 1 for 2000 ms. A second press in that window
        // opens MenuActivity, and finishAffinity closes this activity and those below it with the
        // same affinity.
        if(count >= 1) {
            Intent goMenu = new Intent(RegUserActivity.this, MenuActivity.class);
            startActivity(goMenu);
            finish();
            finishAffinity();
        } else {
            Toast.makeText(this, "Pressione voltar novamente para voltar ao menu.", Toast.LENGTH_SHORT).show();
            count++;
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    count = 0;
                }
            }, 2000);
        }
    }

    // AsyncTask
    @SuppressLint("StaticFieldLeak")
    private class SolicitaDados extends AsyncTask<String, Void, String> {

        @Override
        protected String doInBackground(String... strings) {
            return ConexaoServer.postDados(strings[0], parametros);
        }

        @Override
        protected void onPostExecute(String resultado) {
            // Only this substring marks success; in both branches the server's reply is shown.
            if (resultado.contains("Usuario registrado com sucesso.")) {
                Toast.makeText(getApplicationContext(), resultado, Toast.LENGTH_LONG).show();
                //Volta ao menu
                count = 1;
                // With count already 1, onBackPressed takes its navigation branch at once instead
                // of asking for a second press.
                onBackPressed();
            } else {
                Toast.makeText(getApplicationContext(), resultado, Toast.LENGTH_LONG).show();
            }
        }
    }

}
