package torlelor.viawebstudio.database;

import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

// Mensagens por codigo de evento (4 digitos hexa), coluna MSG
public class CodMsgDataBaseSyncCloud extends SQLiteOpenHelper {

	private static final String TABELA = "cod_msg";
	private static final String COD = "COD";
	private static final String MSG = "MSG";

	public CodMsgDataBaseSyncCloud(Context context) {
		super(context.getApplicationContext(), "codmsg.db", null, 1);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL("CREATE TABLE " + TABELA + " (" + COD + " TEXT PRIMARY KEY, " + MSG + " TEXT)");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int versaoAntiga, int versaoNova) {
	}

	// Cursor ja posicionado na primeira linha, ou null sem resultado. Devolve uma copia em memoria,
	// pois quem chama nao fecha o cursor.
	public Cursor getCodeMatches(String cod, String[] colunas) {
		try (Cursor c = getReadableDatabase().query(TABELA, colunas, COD + " = ?", new String[] { cod }, null, null, null)) {
			if (!c.moveToFirst()) return null;
			MatrixCursor copia = new MatrixCursor(c.getColumnNames(), 1);
			Object[] linha = new Object[c.getColumnCount()];
			for (int i = 0; i < linha.length; i++) linha[i] = c.getString(i);
			copia.addRow(linha);
			copia.moveToFirst();
			return copia;
		}
	}
}
