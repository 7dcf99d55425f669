/*
 * Runs a splash screen that tries to log in again with the user and password saved in the
 * "Configs" preferences. After three seconds it opens the menu and closes itself. The login
 * request runs in the background through SolicitaDados and stores the outcome as the isLoggedIn
 * flag. The timer and the request run independently, so the menu can open before the flag is
 * updated.
 */
package br.com.fenleria.quizble;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.v7.app.AppCompatActivity;
import android.widget.Toast;

public class InicialActivity extends AppCompatActivity {

    private static final String PREFS_NAME = "Configs";

    private String user;
    private String password;

    private static final String STRING_URL = "https://backend.example/loginUsuario.php";
    /**
     * Request body read in the background by SolicitaDados; autoLogin fills it before starting the
     * task.
     */
    private String parametros = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_inicial);

        SharedPreferences settings = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        user = settings.getString("User", "");
        password = settings.getString("Password", "");

        autoLogin();

        // The three ticks of 1000 ms do nothing; only onFinish acts, after 3000 ms.
        new CountDownTimer(3000,1000){

            public void onTick(long millisUntilFinished){

            }

            public void onFinish(){
                Intent i = new Intent(InicialActivity.this,MenuActivity.class);
                startActivity(i);
                finish();
            }
        }.start();
    }

    private void autoLogin() {
        parametros = "user_id=" + ConexaoServer.codifica(user) +
                "&user_password=" + ConexaoServer.codifica(password);
        new SolicitaDados().execute(STRING_URL);
    }

    @SuppressLint("StaticFieldLeak")
    private class SolicitaDados extends AsyncTask<String, Void, String> {

        @Override
        protected String doInBackground(String... params) {
            return ConexaoServer.postDados(params[0], parametros);
        }

        @SuppressLint("ApplySharedPref")
        @Override
            protected void onPostExecute(String resultado) {
                // Only a response that contains this success text sets isLoggedIn to true. Any
                // other response, including an error message, stores false.
                if(resultado.contains("Login efetuado com sucesso.")){
                    SharedPreferences.Editor editor = getSharedPreferences(PREFS_NAME, MODE_PRIVATE).edit();
                    editor.putBoolean("isLoggedIn", true);
                    editor.commit();
                    Toast.makeText(getApplicationContext(), "Login automatico efetuado com sucesso.", Toast.LENGTH_SHORT).show();
                }else {
                    Toast.makeText(getApplicationContext(), "Não foi possivel realizar o Login Automático. Tente realizar o login manualmente.", Toast.LENGTH_LONG).show();
                    SharedPreferences.Editor editor = getSharedPreferences(PREFS_NAME, MODE_PRIVATE).edit();
                    editor.putBoolean("isLoggedIn", false);
                    editor.commit();
                }
            }
    }
}
