/*
 * Logs a user in against a remote script: logar joins the two fields into a form body and
 * SolicitaDados posts it on a worker thread. Back on the UI thread, onPostExecute counts the login
 * as successful when the reply contains a fixed success sentence. On success it stores isLoggedIn,
 * the user and the password in the "Configs" preferences and leaves the screen; otherwise it sets
 * isLoggedIn to false. In both cases the server reply is shown as a toast.
 */
package br.com.fenleria.quizble;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

public class LoginActivity extends AppCompatActivity {

    private static final String PREFS_NAME = "Configs";
    private EditText eTxtUser, eTxtPass;
    private static final String STRING_URL = "https://server.example/loginUsuario.php";
    /**
     * Form body written by logar and read by the background task; each new tap overwrites it.
     */
    private String parametros = "";
    Button btnLogin;
    TextView txtRegistro;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);

        eTxtUser = findViewById(R.id.eTxt_Usuario);
        eTxtPass = findViewById(R.id.eTxt_Senha);
        btnLogin = findViewById(R.id.btn_Login);
        txtRegistro = findViewById(R.id.txt_Registro);
    }


    // **************** MÉTODO PARA SUBMETER DADOS PARA O SERVIDOR ********************************
    // ************** DEFINE OS PARÂMETROS E CHAMA A CLASSE AsyncTask

    public void logar(View v) {
        // Both field values pass through ConexaoServer.codifica before being joined with = and &.
        parametros = "user_id=" + ConexaoServer.codifica(eTxtUser.getText().toString()) + "&user_password=" + ConexaoServer.codifica(eTxtPass.getText().toString());
        new SolicitaDados().execute(STRING_URL);
    }

    public void registrar(View v) {
        Intent registrar = new Intent(this, RegUserActivity.class);
        startActivity(registrar);
        finish();
    }

    public void backMenu(View view) {
        Intent menuIntent = new Intent(this, MenuActivity.class);
        startActivity(menuIntent);
        finish();
    }

    /**
     * Just closes this screen; the success path also calls it to leave after storing the login.
     */
    @Override
    public void onBackPressed() {
        finish();
    }

    // **************************** MÉTODO PARA COMUNICAÇÃO COM SERVIDOR *************************
    // **************************** OPERAÇÃO OCORRE NO BACKGROUND THREAD *************************

    @SuppressLint("StaticFieldLeak")
    private class SolicitaDados extends AsyncTask<String, Void, String> {

        @Override
        protected String doInBackground(String... strings) {
            // Runs off the main thread; the reply string goes unchanged to onPostExecute.
            return ConexaoServer.postDados(strings[0], parametros);
        }

        @SuppressLint("ApplySharedPref")
        @Override
        protected void onPostExecute(String resultado) {
            // The match is by substring, so any reply containing this sentence counts as a
            // successful login.
            if (resultado.contains("Login efetuado com sucesso.")) {
                SharedPreferences sp = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
                SharedPreferences.Editor prefs = sp.edit();
                prefs.putBoolean("isLoggedIn", true);
                prefs.putString("User", eTxtUser.getText().toString());
                prefs.putString("Password", eTxtPass.getText().toString());
                prefs.commit();
                Toast.makeText(getApplicationContext(), resultado, Toast.LENGTH_LONG).show();
                onBackPressed();
            } else {
                SharedPreferences sp = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
                SharedPreferences.Editor prefs = sp.edit();
                prefs.putBoolean("isLoggedIn", false);
                prefs.commit();
                Toast.makeText(getApplicationContext(), resultado, Toast.LENGTH_LONG).show();
            }
        }
    }

}
