/*
 * Wraps the local SQLite database QuizBle.db (schema version 1) around one question table. It
 * inserts a question row, reads rows whose id is at or above a given level, deletes rows by id or
 * by user, and reports the row count and the last row's first column. Each method opens the
 * database itself through the helper. The two methods that return a Cursor leave it open, so the
 * caller owns it and must close it.
 */
package br.com.fenleria.quizble;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

class DatabaseHelper extends SQLiteOpenHelper {
    private static final String DATABASE_NAME = "QuizBle.db";
    private static final String TABLE_NAME = "tb_questions";
    private static final String COL_1 = "id_question";
    private static final String COL_2 = "question";
    private static final String COL_3 = "fst_resp";
    private static final String COL_4 = "sec_resp";
    private static final String COL_5 = "trd_resp";
    private static final String COL_6 = "frt_resp";
    private static final String COL_7 = "ref_resp";
    private static final String COL_8 = "dif_resp";
    private static final String COL_9 = "user_id";


    DatabaseHelper(Context context) {
        super(context, DATABASE_NAME, null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
    }



    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    /**
     * Writes one row with all nine columns; difResp is stored as a number and read back as column
     * 1 of getRefAndDif.
     */
    public void insertQuestion(int id, String question, String fstResp, String secResp, String trdResp, String frtResp, String refResp, int difResp, String userId){
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues conteudoValues = new ContentValues();
        conteudoValues.put(COL_1, id);
        conteudoValues.put(COL_2, question);
        conteudoValues.put(COL_3, fstResp);
        conteudoValues.put(COL_4, secResp);
        conteudoValues.put(COL_5, trdResp);
        conteudoValues.put(COL_6, frtResp);
        conteudoValues.put(COL_7, refResp);
        conteudoValues.put(COL_8, difResp);
        conteudoValues.put(COL_9, userId);

        db.insert(TABLE_NAME, null, conteudoValues);
    }

    /**
     * Returns every row with id_question at or above id, and callers treat the first row as the
     * current question. The query has no ORDER BY, so rows come in SQLite's scan order.
     */
    public Cursor getQuestion(int id ) {
        SQLiteDatabase db = this.getWritableDatabase();
        return db.rawQuery("SELECT * FROM " + TABLE_NAME
                + " WHERE " + COL_1 + " >= " + id + ";", null);
    }

    public Cursor getRefAndDif(int id ){
        SQLiteDatabase db = this.getWritableDatabase();
        return db.rawQuery("SELECT " + COL_7 + ", " + COL_8 + " FROM " + TABLE_NAME
                + " WHERE " + COL_1 + " >= " + id + ";", null);
    }

    public void deleteQuestion(int id ) {
        SQLiteDatabase db = this.getWritableDatabase();
        db.delete(TABLE_NAME, COL_1 + " = " + id + ";", null);
    }

    /**
     * userId is bound as a ? argument, so its text is matched literally.
     */
    public void deleteAuthorQuestion(String userId) {
        SQLiteDatabase db = this.getWritableDatabase();
        db.delete(TABLE_NAME, COL_9 + " = ?", new String[]{userId});

    }

    /**
     * Loads the whole table and returns column 0 of the last row, or 0 when the table is empty.
     * For example, rows whose first column is 3, 4 and 9 in scan order give 9.
     */
    public int getLastQuestionId(){
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor c = db.rawQuery("SELECT * FROM " + TABLE_NAME, null);
        int resultado;
        if(c.getCount()==0){
            resultado = 0;
        } else {
            c.moveToLast();
            resultado = c.getInt(0);
        }
        c.close();
        return resultado;
    }

    /**
     * Counts by loading every row and taking the cursor's row count.
     */
    public int getCountQuestions(){
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor c = db.rawQuery("SELECT * FROM " + TABLE_NAME, null);
        int resultado = c.getCount();
        c.close();
        return resultado;

    }
}
