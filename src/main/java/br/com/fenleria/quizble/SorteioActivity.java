/*
 * Shows a dialog asking the user to share the game as plain text with a store link, then closes
 * itself whichever answer is chosen.
 */
package br.com.fenleria.quizble;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.widget.Toast;

public class SorteioActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sorteio);

        compartilhar();

    }

    private void compartilhar() {

        AlertDialog.Builder dialog = new AlertDialog.Builder(SorteioActivity.this, R.style.AppCompatAlertDialogStyle);
        // Back presses and outside taps cannot dismiss the dialog, so the activity ends only
        // through one of its two buttons.
        dialog.setCancelable(false);
        dialog.setTitle("Sorteios");
        dialog.setMessage("Começaremos a realizar sorteios quando atingirmos os 5000 usuários ativos.\nAjude-nos compartilhando o jogo.");
        dialog.setPositiveButton("Sim", new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog,int which) {
                compartilhe();
                // finish runs right after the share intent is launched, so this screen is gone
                // when the user returns from the sharing app.
                finish();
            }
        });

        dialog.setNegativeButton("Não", new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Toast.makeText(getApplicationContext(), "Tudo bem então :(\nVolte novamente mais tarde para participar de sorteios.", Toast.LENGTH_SHORT).show();
                finish();
            }
        });
        dialog.show();

    }

    private void compartilhe() {

        // A plain-text ACTION_SEND lets any app that handles text receive the message and link.
        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.setType("text/plain");
        shareIntent.putExtra(Intent.EXTRA_TEXT, "Conheça esse jogo sobre a Bíblia Sagrada - " +
                "https://play.google.com/store/apps/details?id=br.com.fenleria.quizble");
        startActivity(shareIntent);

    }


}
