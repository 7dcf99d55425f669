/*
 * Lets a logged-in user compose a four-answer quiz question and post it to a server. onCreate
 * reads the login state from the "Configs" preferences and only then installs the radio-group
 * listeners, which keep the correct-answer label and a difficulty number in fields. confirmReg
 * copies the text fields into those same fields and asks for confirmation. On "Sim" it checks
 * connectivity and blanks, tags each answer with its truth flag and builds the form body in
 * parametros. It then starts SolicitaDados, whose worker thread posts the body and whose result
 * handler reports the reply and resets the form.
 */
package br.com.fenleria.quizble;

import android.annotation.SuppressLint;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Toast;

public class RegQuestionActivity extends AppCompatActivity {

    Button btnRegistrar;

    private String user;
    /**
     * Filled from the EditTexts by confirmReg; correta holds the checked radio button's label and
     * is matched against the four labels in setRespCorreta.
     */
    private String pergunta = "", priResp, segResp, terResp, quaResp, correta = "", referencia;
    /**
     * 0 means no difficulty is chosen, and confirmReg refuses to continue while it is 0; otherwise
     * it is 1, 2 or 3.
     */
    private int dificuldade = 0;
    /**
     * Form-encoded request body written on the UI thread and read from the SolicitaDados
     * background thread, so it must be assigned before execute is called.
     */
    private String parametros = "";

    // Validação para voltar ao menu
    private int count = 0;

    // Connection Server
    private static final String STRING_URL = "http://server.example/registraPergunta.php";
    private static final String PREFS_NAME = "Configs";

    private EditText eTxtPergunta, eTxtPriResp, eTxtSegResp, eTxtTerResp, eTxtQuaResp, eTxtRef;

    private RadioGroup rGroupCorreta, rGroupDificuldade;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_reg_question);

        SharedPreferences preferences = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        // Empty string when no user is stored; it is still sent as user_id without further checks.
        user = preferences.getString("User", "");
        boolean isLoggedIn = preferences.getBoolean("isLoggedIn", false);

        // EditTexts
        eTxtPergunta = findViewById(R.id.eTxt_Pergunta);
        eTxtPriResp = findViewById(R.id.eTxt_PriResp);
        eTxtSegResp = findViewById(R.id.eTxt_SegResp);
        eTxtTerResp = findViewById(R.id.eTxt_TerResp);
        eTxtQuaResp = findViewById(R.id.eTxt_QuaResp);
        eTxtRef = findViewById(R.id.eTxt_Ref);
        // Button
        btnRegistrar = findViewById(R.id.btn_Registrar);
        // RadioGroups
        rGroupCorreta = findViewById(R.id.rGroup_Correta);
        rGroupDificuldade = findViewById(R.id.rGroup_Dificuldade);

        // Listeners are only installed for a logged-in user; otherwise the activity closes through
        // the superclass back handling, skipping the two-press rule in onBackPressed.
        if (isLoggedIn) {
            setCorreta();
        } else {
            Toast.makeText(this, "É necessário estar logado para registrar uma pergunta. Faça o login e tente novamente.", Toast.LENGTH_LONG).show();
            super.onBackPressed();
        }

    }

    /**
     * The listeners keep correta and dificuldade in step with the groups, so confirmReg can read
     * the current choice without querying the views.
     */
    private void setCorreta() {
        // RadioButton Correta and get value
        rGroupCorreta.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                RadioButton rdbCorreta = group.findViewById(checkedId);
                // When the group is cleared, as onPostExecute does with clearCheck, no button is
                // found for the id passed, and the choice is reset to empty.
                if (rdbCorreta != null) {
                    correta = rdbCorreta.getText().toString();
                } else {
                    correta = "";
                }
            }
        });

        // RadioButton Dificuldade and get value
        rGroupDificuldade.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                RadioButton rdbDificuldade = group.findViewById(checkedId);
                if (rdbDificuldade != null) {
                    // Maps the label to a number, e.g. "Médio" gives 2; a label outside the three
                    // cases leaves the previous value in place.
                    switch (rdbDificuldade.getText().toString()) {
                        case "Fácil":
                            dificuldade = 1;
                            break;
                        case "Médio":
                            dificuldade = 2;
                            break;
                        case "Difícil":
                            dificuldade = 3;
                            break;
                    }
                } else {
                    dificuldade = 0;
                }
            }
        });

    }

    // Marca cada resposta com "|true" ou "|false" conforme a correta escolhida
    private void setRespCorreta(String correct) {
        // Only called after confirmReg has reloaded the answers from the EditTexts, so each suffix
        // is added once. For "Segunda" with answers "A", "B", "C", "D" the results are "A|false",
        // "B|true", "C|false", "D|false". An unknown label appends nothing.
        switch (correct) {
            case "Primeira":
                pergunta = eTxtPergunta.getText().toString();
                priResp += "|true";
                segResp += "|false";
                terResp += "|false";
                quaResp += "|false";
                break;
            case "Segunda":
                pergunta = eTxtPergunta.getText().toString();
                priResp += "|false";
                segResp += "|true";
                terResp += "|false";
                quaResp += "|false";
                break;
            case "Terceira":
                pergunta = eTxtPergunta.getText().toString();
                priResp += "|false";
                segResp += "|false";
                terResp += "|true";
                quaResp += "|false";
                break;
            case "Quarta":
                pergunta = eTxtPergunta.getText().toString();
                priResp += "|false";
                segResp += "|false";
                terResp += "|false";
                quaResp += "|true";
                break;
        }
    }

    /**
     * Bound to the register button. It reads every field fresh on each tap, which discards the
     * suffixes of an earlier submission, then requires both radio choices before showing the
     * dialog. The empty-text check waits until "Sim" is pressed, and the reference field is never
     * required.
     */
    public void confirmReg(View view) {
        pergunta = eTxtPergunta.getText().toString();
        priResp = eTxtPriResp.getText().toString();
        segResp = eTxtSegResp.getText().toString();
        terResp = eTxtTerResp.getText().toString();
        quaResp = eTxtQuaResp.getText().toString();
        referencia = eTxtRef.getText().toString();

        // Montar o AlertDialog
        if (!correta.isEmpty() && dificuldade != 0) {
            AlertDialog.Builder alertDialog = new AlertDialog.Builder(RegQuestionActivity.this, R.style.AppCompatAlertDialogStyle);
            alertDialog.setTitle("Confirmação");
            alertDialog.setMessage("A resposta correta é mesmo a " + correta);
            alertDialog.setPositiveButton("Sim", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Verifica se o celular está conectado à internet
                    ConnectivityManager conMgr = (ConnectivityManager) getSystemService
                            (CONNECTIVITY_SERVICE);
                    // getActiveNetworkInfo returns null when no network is active, hence the null
                    // test before isConnected.
                    NetworkInfo info = conMgr.getActiveNetworkInfo();

                    if (info != null && info.isConnected()) {
                        if (!pergunta.isEmpty() && !priResp.isEmpty() && !segResp.isEmpty()
                                && !terResp.isEmpty() && !quaResp.isEmpty()) {
                            // Tags the answers only after the blank check, so the "|true" or
                            // "|false" suffix never makes an empty answer look filled.
                            setRespCorreta(correta);

                            // dificuldade is appended as a plain number, while every text value
                            // passes through ConexaoServer.codifica before being joined with &
                            // separators.
                            parametros =    "pergunta=" + ConexaoServer.codifica(pergunta) + "&" +
                                            "primeira=" + ConexaoServer.codifica(priResp) + "&" +
                                            "segunda=" + ConexaoServer.codifica(segResp) + "&" +
                                            "terceira=" + ConexaoServer.codifica(terResp) + "&" +
                                            "quarta=" + ConexaoServer.codifica(quaResp) + "&" +
                                            "referencia=" + ConexaoServer.codifica(referencia) + "&" +
                                            "dificuldade=" + dificuldade + "&" +
                                            "user_id=" + ConexaoServer.codifica(user);

                            // The URL arrives as strings[0] in doInBackground; the body is picked
                            // up from parametros.
                            new SolicitaDados().execute(STRING_URL);
                        } else {
                            Toast.makeText(getApplicationContext(), "Preencha todos os campos.", Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(getApplicationContext(), "Sem conexão com a internet, conecte-se antes e tente novamente mais tarde.", Toast.LENGTH_LONG).show();
                    }
                }
            });
            alertDialog.setNegativeButton("Não", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Only a hint: the dialog closes and the fields stay as typed, so the user can
                    // pick another answer and confirm again.
                    Toast.makeText(RegQuestionActivity.this, "Escolha a correta.", Toast.LENGTH_SHORT).show();
                }
            });
            alertDialog.create().show();
        } else {
            Toast.makeText(this, "Escolha a correta e/ou selecione a dificuldade.", Toast.LENGTH_SHORT).show();
        }

    }

    // Chama a MenuActivity
    public void backMenu(View view) {
        Intent goMenu = new Intent(RegQuestionActivity.this, MenuActivity.class);
        startActivity(goMenu);
        finish();
    }

    @Override
    public void onBackPressed() {
        // A second press while count is still 1, that is within 2000 ms of the first, opens
        // MenuActivity, and finishAffinity also closes the activities below this one with the same
        // affinity.
        if(count >= 1) {
            Intent goMenu = new Intent(RegQuestionActivity.this, MenuActivity.class);
            startActivity(goMenu);
            finish();
            finishAffinity();
        } else {
            Toast.makeText(this, "Pressione voltar novamente para voltar ao menu.", Toast.LENGTH_SHORT).show();
            count++;
            // Resets the counter after two seconds, so a later isolated press shows the hint
            // again.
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
            // Runs off the UI thread; the server reply string is handed to onPostExecute.
            return ConexaoServer.postDados(strings[0], parametros);
        }

        @Override
        protected void onPostExecute(String resultado) {
            // Success is detected by this substring in the reply, and any other reply is shown as
            // it is. Both branches clear the texts and radio groups, and clearCheck resets correta
            // and dificuldade through the listeners.
            if (resultado.contains("Pergunta registrada com sucesso.")) {
                Toast.makeText(getApplicationContext(), "Pergunta registrada com sucesso.", Toast.LENGTH_LONG).show();
                eTxtPergunta.getText().clear();
                eTxtPriResp.getText().clear();
                eTxtSegResp.getText().clear();
                eTxtTerResp.getText().clear();
                eTxtQuaResp.getText().clear();
                eTxtRef.getText().clear();
                rGroupCorreta.clearCheck();
                rGroupDificuldade.clearCheck();
            } else {
                Toast.makeText(getApplicationContext(), resultado, Toast.LENGTH_LONG).show();
                eTxtPergunta.getText().clear();
                eTxtPriResp.getText().clear();
                eTxtSegResp.getText().clear();
                eTxtTerResp.getText().clear();
                eTxtQuaResp.getText().clear();
                eTxtRef.getText().clear();
                rGroupCorreta.clearCheck();
                rGroupDificuldade.clearCheck();
            }
        }
    }
}
