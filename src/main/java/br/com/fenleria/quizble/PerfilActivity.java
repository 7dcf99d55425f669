/*
 * Shows the logged-in user's profile: account name, medal tiers and a ten-slot page of the
 * questions registered under that user id, with buttons to page backward and forward. On creation
 * it starts two requests through the inner SolicitaDados task, one for account data and one for
 * the first page. Both replies reach preencheDadosNaTela, which picks the part of the screen to
 * fill by whether the text contains question. Each task copies parametros when constructed, so
 * callers assign it just before creating a task, and STRING_URL is changed for each request. A
 * reply reporting an error shows a toast and returns straight to the menu.
 */
package br.com.fenleria.quizble;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PerfilActivity extends AppCompatActivity {

    /**
     * Same preferences file as MenuActivity, read here for User and isLoggedIn.
     */
    private static final String PREFS_NAME = "Configs";

    Button btnProx, btnAnt;

    private TextView txtNome, txtMedResp, txtMedCerta, txtMedReg, txtMedSorteio, txtMedFac, txtMedMedio, txtMedDif, txtMedPres;
    /**
     * Ten list slots; the ids shown in the first and last slot serve as paging cursors.
     */
    private final TextView[] txtQuestoes = new TextView[10];
    private ImageView imgMedResp, imgMedCerta, imgMedReg, imgMedSorteio, imgMedFac, imgMedMedio, imgMedDif, imgMedPres;

    /**
     * STRING_URL is reassigned before every request and only passed to execute; the task reads its
     * URL from params.
     */
    private String user, STRING_URL;
    private String parametros = "";

    /**
     * Sent as q_id: 0 for the first page, otherwise parsed from a slot's text.
     */
    private int indexId = 0;
    /**
     * Back presses in the current two-second window; the error path sets it to 1 to leave at once.
     */
    private int count = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_perfil);

        SharedPreferences settings = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        user = settings.getString("User", "");
        boolean isLoggedIn = settings.getBoolean("isLoggedIn", false);

        txtNome = findViewById(R.id.txt_Nome);
        txtMedResp = findViewById(R.id.txt_Med_Resp);
        txtMedCerta = findViewById(R.id.txt_Med_Certa);
        txtMedReg = findViewById(R.id.txt_Med_Reg);
        txtMedSorteio = findViewById(R.id.txt_Med_Sorteio);
        txtMedFac = findViewById(R.id.txt_Med_Fac);
        txtMedMedio = findViewById(R.id.txt_Med_Medio);
        txtMedDif = findViewById(R.id.txt_Med_Dif);
        txtMedPres = findViewById(R.id.txt_Med_Pres);

        txtQuestoes[0] = findViewById(R.id.txt_Questao1);
        txtQuestoes[1] = findViewById(R.id.txt_Questao2);
        txtQuestoes[2] = findViewById(R.id.txt_Questao3);
        txtQuestoes[3] = findViewById(R.id.txt_Questao4);
        txtQuestoes[4] = findViewById(R.id.txt_Questao5);
        txtQuestoes[5] = findViewById(R.id.txt_Questao6);
        txtQuestoes[6] = findViewById(R.id.txt_Questao7);
        txtQuestoes[7] = findViewById(R.id.txt_Questao8);
        txtQuestoes[8] = findViewById(R.id.txt_Questao9);
        txtQuestoes[9] = findViewById(R.id.txt_Questao10);

        btnAnt = findViewById(R.id.btn_Anterior);
        btnProx = findViewById(R.id.btn_Proxima);

        imgMedResp = findViewById(R.id.img_Med_Resp);
        imgMedCerta = findViewById(R.id.img_Med_Certa);
        imgMedReg = findViewById(R.id.img_Med_Reg);
        imgMedSorteio = findViewById(R.id.img_Med_Sorteio);
        imgMedFac = findViewById(R.id.img_Med_Fac);
        imgMedMedio = findViewById(R.id.img_Med_Medio);
        imgMedDif = findViewById(R.id.img_Med_Dif);
        imgMedPres = findViewById(R.id.img_Med_Pres);

        // Without a login the toast is shown and super.onBackPressed closes the screen directly,
        // skipping the two-press prompt.
        if (isLoggedIn) {
            STRING_URL = "http://server.example/buscaUsuario.php";
            recuperaDadosDaConta();
        } else {
            Toast.makeText(this, "É necessário estar logado para ver o perfil. Faça o login e tente novamente.", Toast.LENGTH_LONG).show();
            super.onBackPressed();
        }
    }

    /**
     * Starts the account request, then the first-page request with q_id set to 0.
     */
    private void recuperaDadosDaConta() {
        parametros = "user_id=" + ConexaoServer.codifica(user);
        new SolicitaDados().execute(STRING_URL);

        // Reassigning parametros here does not affect the first task, which copied the value when
        // it was created.
        parametros = "user_id=" + ConexaoServer.codifica(user) + "&q_id=" + indexId;
        STRING_URL = "http://server.example/minhasPerguntasProx.php";
        new SolicitaDados().execute(STRING_URL);
    }

    /**
     * Fills either the account and medal views or the question list from a JSON array reply; a
     * parse error is logged, and views already set keep their values.
     */
    @SuppressLint("SetTextI18n")
    private void preencheDadosNaTela(String s) {
        try {
            JSONArray jArray = new JSONArray(s);
            JSONObject jsonObject;

            // A reply without the text question is taken as account data, read from its first
            // element.
            if (!s.contains("question")) {
                jsonObject = new JSONObject(jArray.getString(0));
                txtNome.setText(jsonObject.getString("user_name") + " (" + jsonObject.getString("user_id") + ")");

                // Each medal's checks run from lowest to highest and later ones overwrite earlier
                // ones, so the highest tier reached wins and the text names the next goal. For
                // example, med_resp 1500 passes 100 and 1000 but not 10000, giving silver and the
                // 10000 goal. Below the lowest threshold the layout's own image and text stay.
                int medResp = jsonObject.getInt("med_resp");
                if (medResp >= 100) {
                    imgMedResp.setImageResource(R.drawable.medalha_bronze);
                    txtMedResp.setText("Responda 1000 perguntas\n");
                }
                if (medResp >= 1000) {
                    imgMedResp.setImageResource(R.drawable.medalha_prata);
                    txtMedResp.setText("Responda 10000 perguntas\n");
                }
                if (medResp >= 10000) {
                    imgMedResp.setImageResource(R.drawable.medalha_ouro);
                    txtMedResp.setText("10000 perguntas respondidas \n");
                }

                // Same scheme with thresholds 50, 500 and 5000.
                int medCerta = jsonObject.getInt("med_certa");
                if (medCerta >= 50) {
                    imgMedCerta.setImageResource(R.drawable.medalha_bronze);
                    txtMedCerta.setText("Responda 500 perguntas corretamente");
                }
                if (medCerta >= 500) {
                    imgMedCerta.setImageResource(R.drawable.medalha_prata);
                    txtMedCerta.setText("Responda 5000 perguntas corretamente");
                }
                if (medCerta >= 5000) {
                    imgMedCerta.setImageResource(R.drawable.medalha_ouro);
                    txtMedCerta.setText("5000 perguntas respondidas corretamente");
                }

                // Thresholds 1, 30 and 100.
                int medReg = jsonObject.getInt("med_reg");
                if (medReg >= 1) {
                    imgMedReg.setImageResource(R.drawable.medalha_bronze);
                    txtMedReg.setText("Registre 30 perguntas\n");
                }
                if (medReg >= 30) {
                    imgMedReg.setImageResource(R.drawable.medalha_prata);
                    txtMedReg.setText("Registre 100 perguntas\n");
                }
                if (medReg >= 100) {
                    imgMedReg.setImageResource(R.drawable.medalha_ouro);
                    txtMedReg.setText("100 perguntas registradas\n");
                }

                // Thresholds 1, 5 and 50.
                int medSorteio = jsonObject.getInt("med_sorteio");
                if (medSorteio >= 1) {
                    imgMedSorteio.setImageResource(R.drawable.medalha_bronze);
                    txtMedSorteio.setText("Participe de 5 sorteios\n");
                }
                if (medSorteio >= 5) {
                    imgMedSorteio.setImageResource(R.drawable.medalha_prata);
                    txtMedSorteio.setText("Participe de 50 sorteios\n");
                }
                if (medSorteio >= 50) {
                    imgMedSorteio.setImageResource(R.drawable.medalha_ouro);
                    txtMedSorteio.setText("Participou de 50 sorteios\n");
                }

                // The three difficulty medals follow the same scheme: easy 50/250/500, medium
                // 40/200/400, hard 30/150/300.
                int medCertaFac = jsonObject.getInt("med_certa_fac");
                if (medCertaFac >= 50) {
                    imgMedFac.setImageResource(R.drawable.medalha_bronze);
                    txtMedFac.setText("Responda 250 perguntas fáceis corretamente");
                }
                if (medCertaFac >= 250) {
                    imgMedFac.setImageResource(R.drawable.medalha_prata);
                    txtMedFac.setText("Responda 500 perguntas fáceis corretamente");
                }
                if (medCertaFac >= 500) {
                    imgMedFac.setImageResource(R.drawable.medalha_ouro);
                    txtMedFac.setText("500 perguntas fáceis respondidas corretamente");
                }

                int medCertaMed = jsonObject.getInt("med_certa_med");
                if (medCertaMed >= 40) {
                    imgMedMedio.setImageResource(R.drawable.medalha_bronze);
                    txtMedMedio.setText("Responda 200 perguntas médias corretamente");
                }
                if (medCertaMed >= 200) {
                    imgMedMedio.setImageResource(R.drawable.medalha_prata);
                    txtMedMedio.setText("Responda 400 perguntas médias corretamente");
                }
                if (medCertaMed >= 400) {
                    imgMedMedio.setImageResource(R.drawable.medalha_ouro);
                    txtMedMedio.setText("400 perguntas médias respondidas corretamente");
                }

                int medCertaDif = jsonObject.getInt("med_certa_dif");
                if (medCertaDif >= 30) {
                    imgMedDif.setImageResource(R.drawable.medalha_bronze);
                    txtMedDif.setText("Responda 150 perguntas difíceis corretamente");
                }
                if (medCertaDif >= 150) {
                    imgMedDif.setImageResource(R.drawable.medalha_prata);
                    txtMedDif.setText("Responda 300 perguntas difíceis corretamente");
                }
                if (medCertaDif >= 300) {
                    imgMedDif.setImageResource(R.drawable.medalha_ouro);
                    txtMedDif.setText("300 perguntas difíceis respondidas corretamente");
                }

                // Presence thresholds are 7, 30 and 365.
                int medPresenca = jsonObject.getInt("med_presenca");
                if (medPresenca >= 7) {
                    imgMedPres.setImageResource(R.drawable.medalha_bronze);
                    txtMedPres.setText("Marque presença em 1 mês no QuizBle");
                }
                if (medPresenca >= 30) {
                    imgMedPres.setImageResource(R.drawable.medalha_prata);
                    txtMedPres.setText("Marque presença em 1 ano no QuizBle");
                }
                if (medPresenca >= 365) {
                    imgMedPres.setImageResource(R.drawable.medalha_ouro);
                    txtMedPres.setText("Marcou presença em 1 ano no QuizBle");
                }

            } else {
                // Each present element fills slot i and pre-sets slot i+1 to the placeholder,
                // which the next element overwrites. With four elements, slots 0 to 3 show
                // questions and slots 4 to 9 show the placeholder. An empty array leaves slot 0
                // untouched.
                for (int i = 0; i < 10; i++) {
                    // isNull is also true for an index past the end of the array, so short pages
                    // take this branch.
                    if (jArray.isNull(i)) {
                        // Slot 9 has no following slot to reset.
                        if (i != 9)
                            txtQuestoes[i + 1].setText("Sem pergunta registrada");
                    } else {
                        jsonObject = new JSONObject(jArray.getString(i));
                        // Written as ID:<id> | <question>, the form the paging methods parse back.
                        txtQuestoes[i].setText("ID:" + jsonObject.getString("id_question") + " | " + jsonObject.getString("question"));

                        if (i != 9)
                            txtQuestoes[i + 1].setText("Sem pergunta registrada");
                    }
                }
            }
        } catch (final JSONException e) {
            Log.e("Erro", "Erro no parsing do JSON", e);
        }

    }

    /**
     * Pages backward from the id shown in the first slot, through minhasPerguntasAnt; nothing is
     * sent when that slot holds the placeholder.
     */
    public void antPerguntas(View view) {
        if (txtQuestoes[0].getText().toString().equals("Sem pergunta registrada")) {
            Toast.makeText(getApplicationContext(), "Sem perguntas registradas", Toast.LENGTH_SHORT).show();
        } else {
            // For ID:123 | text, indexOf('|') is 7, so substring(3, 6) yields 123.
            indexId = Integer.valueOf(txtQuestoes[0].getText().toString().substring(3, (txtQuestoes[0]
                    .getText().toString().indexOf('|') - 1)));
            parametros = "user_id=" + ConexaoServer.codifica(user) + "&q_id=" + indexId;
            STRING_URL = "http://server.example/minhasPerguntasAnt.php";
            new SolicitaDados().execute(STRING_URL);
        }
    }

    /**
     * Pages forward from the id in the last slot, through minhasPerguntasProx; a placeholder there
     * means no further page is requested.
     */
    public void proxPerguntas(View view) {
        if (txtQuestoes[9].getText().toString().equals("Sem pergunta registrada")) {
            Toast.makeText(getApplicationContext(), "Sem mais perguntas registradas", Toast.LENGTH_SHORT).show();
        } else {
            indexId = Integer.valueOf(txtQuestoes[9].getText().toString().substring(3, (txtQuestoes[9]
                    .getText().toString().indexOf('|') - 1)));
            parametros = "user_id=" + ConexaoServer.codifica(user) + "&q_id=" + indexId;
            STRING_URL = "http://server.example/minhasPerguntasProx.php";
            new SolicitaDados().execute(STRING_URL);
        }
    }

    public void startRegActivity(View view) {
        Intent i = new Intent(this, RegQuestionActivity.class);
        startActivity(i);
    }

    /**
     * Starts a new menu instance and closes the profile.
     */
    public void backMenu(View view) {
        Intent i = new Intent(this, MenuActivity.class);
        startActivity(i);
        finish();
    }

    /**
     * The first press shows a hint and sets count. A second press within 2000 ms starts
     * MenuActivity and finishes this activity together with the activities below it in the task
     * that share its affinity. The delayed Runnable resets count.
     */
    @Override
    public void onBackPressed() {
        if (count >= 1) {
            Intent i = new Intent(this, MenuActivity.class);
            startActivity(i);
            finish();
            finishAffinity();
        } else {
            Toast.makeText(this, "Pressione voltar novamente para voltar ao menu.", Toast.LENGTH_SHORT).show();
            count++;

            Handler handler = new Handler();
            handler.postDelayed(new Runnable() {

                @Override
                public void run() {
                    count = 0;
                }
            }, 2000);

        }
    }

    /**
     * Posts the copied parametros to the URL given to execute in the background and hands the
     * reply to the UI thread.
     */
    @SuppressLint("StaticFieldLeak")
    private class SolicitaDados extends AsyncTask<String, Void, String> {

        /**
         * Copied when the task is constructed, so later reassignments by the activity do not
         * change this request.
         */
        private final String parametros = PerfilActivity.this.parametros; // os desta chamada

        @Override
        protected String doInBackground(String... params) {
            return ConexaoServer.postDados(params[0], parametros);
        }

        @Override
        protected void onPostExecute(String s) {
            // Setting count to 1 makes onBackPressed take its leaving branch at once, so an error
            // returns to the menu without the prompt.
            if (s.contains("Error:") || s.contains("Exception")) {
                Toast.makeText(getApplicationContext(), s, Toast.LENGTH_LONG).show();
                //Volta ao menu
                count = 1;
                onBackPressed();
            } else {
                // Both the account reply and every list reply arrive here.
                preencheDadosNaTela(s);
            }
        }
    }
}
