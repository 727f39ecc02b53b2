/*
 * Reads and writes the survey tables of one writable SQLite database, which the constructor opens
 * once and the other methods share. Reads build their SQL text through PollUtils.joinObjects, run
 * it through runQuery, copy each row into a model object by column position and close the cursor
 * in a finally block. Writes fill ContentValues and insert when the mode string is "I", otherwise
 * update or delete. Several question loaders resolve a question's dependency through its parent
 * link: when the parent has type 4 or 6, the parent's own dependent answer replaces the child's.
 * Cascading removals such as saveAssignment depend on the order of their deletes, because later
 * steps look up rows through tables that are removed afterwards.
 */
package app.db;

import android.annotation.SuppressLint;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.quavebex.corp.orders.AppComponents;
import com.quavebex.encuestasV2.PollUtils;
import com.quavebex.encuestasV2.QuestionData;
import com.quavebex.encuestasV2.model.AnswerRecord;
import com.quavebex.encuestasV2.model.ContactRecord;
import com.quavebex.encuestasV2.model.QuestionLink;
import com.quavebex.encuestasV2.model.ReportRecord;
import com.quavebex.encuestasV2.model.SummaryRecord;
import com.quavebex.encuestasV2.model.SurveyStatus;
import com.quavebex.encuestasV2.model.VisitRecord;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import logging.core.Logger;

/**
 * Data Access Object for managing survey-related database operations.
 * Handles CRUD operations for surveys, questions, answers, assignments, and attachments.
 */
public class SurveyDao {

    /**
     * Database instance for executing queries and transactions.
     */
    private SQLiteDatabase db;

    /**
     * Initializes the DAO with a writable database instance.
     *
     * @param context Android context for database initialization
     * @throws Exception If database cannot be accessed
     */
    public SurveyDao(Context context) {
        // If getWritableDatabase fails, the error is logged locally and to Crashlytics together
        // with the current process name, then rethrown, so the constructor fails instead of
        // leaving db unset; every other method assumes db is open.
        try {
            // Open the writable database
            db = SurveyDbHelper.getInstance2(context).getWritableDatabase();
        } catch (Exception ex) {
            // Log error for debugging
            Logger.log(ex);
            // Report to crash analytics
            FirebaseCrashlytics.getInstance().log("execdbCoordenadasError al ejecutar el m\u00e9todo getWritableDatabase() por el proceso: " + AppComponents.device.getProcessName(context));
            // Re-throw exception to notify calling code
            throw ex;
        }
    }

    /**
     * Executes a read query.
     * Used as a wrapper for all query operations.
     *
     * @param query SQL query string
     * @return Cursor containing query results
     */
    public Cursor runQuery(String query) {
        // Every read in this class funnels through here: the SQL text, a fixed log tag and the
        // shared db go to the common query helper, and the caller must release the returned cursor
        // through closeCursor, as each loader does in its finally block.
        return AppComponents.sqlQuery.query(query, "execdbEncuestasV2", db);
    }

    public void release() {
    }

    /**
     * Retrieves questions that depend on a specific answer being selected.
     * Returns child questions that become visible when a parent question has a specific value.
     * Used to implement conditional question logic in surveys.
     *
     * @param idSurvey Survey identifier
     * @param dependIdAnswer Answer identifier that must be selected to show these questions
     * @return List of questions that depend on the specified answer
     */
    public List<SurveyStatus> loadDependentQuestions(int idSurvey, int dependIdAnswer) {
        List<SurveyStatus> result = new ArrayList<>();
        Cursor cursor = null;
        try {
            StringBuilder query = new StringBuilder();
            // The CASE chooses whose dependent answer is compared: when the parent question has
            // type 4 or 6, the parent's own DETENCUESTAS row (dett) supplies IdRespuestaDepende,
            // otherwise the child's row (det) does. Example: a child under a type 4 parent that
            // itself depends on answer 12 is returned for dependIdAnswer 12, whatever the child's
            // own IdRespuestaDepende holds.
            query.append(PollUtils.joinObjects(
                "SELECT DISTINCT det.IdEncuesta,det.IdPreguntaPadre,det.IdRespuestaDepende,p.IdPregunta,",
                    " p.Descripcion as Pregunta,p.IdTipoPregunta,p.IdTipoHija,p.RespuestaRequerida,p.Observacion,p.Adjunto ",
                    "FROM DETENCUESTAS det inner join PREGUNTAS p on p.IdPregunta=det.IdPregunta ",
                    " left join PREGUNTAS pt on det.IdPreguntaPadre = pt.IdPregunta ",
                    " left join DETENCUESTAS dett on dett.IdPregunta = pt.IdPregunta ",
                    "WHERE det.IdEncuesta=", idSurvey,
                    " and case when pt.IdTipoPregunta = 4 or pt.IdTipoPregunta = 6 then dett.IdRespuestaDepende else det.IdRespuestaDepende end =",
                dependIdAnswer + " ORDER BY det.OrdenPregunta"));

            cursor = runQuery(query.toString());
            // moveToFirst is false on an empty result, so the method returns an empty list, not
            // null.
            if (cursor.moveToFirst()) {
                do {
                    // Columns map by position, not by field meaning: 0 IdEncuesta to idSurvey, 1
                    // IdPreguntaPadre to idQuestion, 2 IdRespuestaDepende to idAnswer, 3
                    // IdPregunta to position, 4 question text to label, 5 IdTipoPregunta to
                    // status, 6 IdTipoHija to count, and 7 to 9 (RespuestaRequerida, Observacion,
                    // Adjunto) become sent, synced and active, true only for the value 1.
                    SurveyStatus pregunta = new SurveyStatus();
                    pregunta.idSurvey = cursor.getInt(0);
                    pregunta.idQuestion = cursor.getInt(1);
                    pregunta.idAnswer = cursor.getInt(2);
                    pregunta.position = cursor.getInt(3);
                    pregunta.label = cursor.getString(4);
                    pregunta.status = cursor.getInt(5);
                    pregunta.count = cursor.getInt(6);
                    pregunta.sent = cursor.getInt(7) == 1;
                    pregunta.synced = cursor.getInt(8) == 1;
                    pregunta.active = cursor.getInt(9) == 1;

                    result.add(pregunta);
                } while (cursor.moveToNext());
            }
        } finally {
            // Runs even when a getInt or getString throws, so the cursor is released on every path
            // out of the try.
            AppComponents.sqlQuery.closeCursor(cursor);
        }

        return result;
    }

    /**
     * Retrieves child questions of a specific group question based on selected answer.
     * Similar to loadDependentQuestions but specifically for group question hierarchy.
     *
     * @param dependIdAnswer Answer identifier that determines which child questions to display
     * @return List of child questions for the specified answer
     */
    public List<SurveyStatus> loadChildQuestions(int dependIdAnswer) {
        List<SurveyStatus> result = new ArrayList<>();
        Cursor cursor = null;

        try {
            StringBuilder query = new StringBuilder();
            // Rows are not limited to one survey: any DetEncuestas row whose resolved dependent
            // answer equals dependIdAnswer is returned. IFNULL treats a missing parent as type 0,
            // which makes such rows compare the child's own IdRespuestaDepende.
            query.append(PollUtils.joinObjects(
                "select distinct a.IdEncuesta",
                    ", case when IFNULL(pg.IdTipoPregunta,0) = 4 or IFNULL(pg.IdTipoPregunta,0) = 6 then dg.IdPreguntaPadre else a.IdPreguntaPadre end as IdPreguntaPadre",
                    ", case when IFNULL(pg.IdTipoPregunta,0) = 4 or IFNULL(pg.IdTipoPregunta,0) = 6 then dg.IdRespuestaDepende else a.IdRespuestaDepende end as IdRespuestaDepende",
                    ", a.IdPregunta, b.Descripcion as Pregunta, b.IdTipoPregunta, b.IdTipoHija, b.RespuestaRequerida ",
                    ", case when IFNULL(pg.IdTipoPregunta,0) = 4 then pg.Descripcion else '' end as Titulo ",
                    "from DetEncuestas as a inner join Preguntas as b on a.IdPregunta = b.IdPregunta ",
                    "left join DetEncuestas as dg on a.IdPreguntaPadre = dg.IdPregunta ",
                    "left join Preguntas as pg on dg.IdPregunta = pg.IdPregunta ",
                    "where case when IFNULL(pg.IdTipoPregunta,0) = 4 or IFNULL(pg.IdTipoPregunta,0) = 6 then dg.IdRespuestaDepende else a.IdRespuestaDepende end = ",
                dependIdAnswer));

            cursor = runQuery(query.toString());
            if (cursor.moveToFirst()) {
                do {
                    // Same positional mapping as loadDependentQuestions for columns 0 to 6; only
                    // RespuestaRequerida (column 7) is read as a flag, and here any non-zero value
                    // counts as true.
                    SurveyStatus pregunta = new SurveyStatus();
                    pregunta.idSurvey = cursor.getInt(0);
                    pregunta.idQuestion = cursor.getInt(1);
                    pregunta.idAnswer = cursor.getInt(2);
                    pregunta.position = cursor.getInt(3);
                    pregunta.label = cursor.getString(4);
                    pregunta.status = cursor.getInt(5);
                    pregunta.count = cursor.getInt(6);
                    pregunta.sent = cursor.getInt(7) != 0;

                    result.add(pregunta);
                } while (cursor.moveToNext());
            }
        } finally {
            AppComponents.sqlQuery.closeCursor(cursor);
        }

        return result;
    }

    /**
     * Loads all response values saved for a specific resolved survey.
     * Retrieves stored answers for rendering previously completed surveys.
     *
     * @param idEncuestaResuelta Resolved survey identifier
     * @return List of contact records containing question-answer pairs
     */
    public List<ContactRecord> loadResponseValues(int idEncuestaResuelta) {
        List<ContactRecord> result = new ArrayList<>();
        Cursor cursor = null;

        try {
            // DETENCUESTAS is joined only to order by OrdenPregunta. A question can have several
            // DETENCUESTAS rows, one per linked answer, and DISTINCT folds the duplicate result
            // rows this causes. IFNULL turns a missing Observacion into an empty string.
            cursor = runQuery(PollUtils.joinObjects("SELECT DISTINCT r.IdPregunta, r.IdRespuesta, r.Valor,r.Duracion,r.FechaAudio,IFNULL(r.Observacion,'') as Observacion",
                    " FROM MSTENCUESTARESUELTA m ", " INNER JOIN DETENCUESTARESUELTA r ON m.IdEncuestaResuelta = r.IdEncuestaResuelta ",
                " INNER JOIN DETENCUESTAS D ON D.IdPregunta=r.IdPregunta WHERE m.IdEncuestaResuelta = " + idEncuestaResuelta + " ORDER BY d.OrdenPregunta"));

            if (cursor.moveToFirst()) {
                do {
                    // The answer row is carried in ContactRecord by position: IdPregunta in id,
                    // IdRespuesta in idType, Valor in name, Duracion in phone, FechaAudio in
                    // address and Observacion in email.
                    ContactRecord col = new ContactRecord();
                    col.id = cursor.getInt(0);
                    col.idType = cursor.getInt(1);
                    col.name = cursor.getString(2);
                    col.phone = cursor.getString(3);
                    col.address = cursor.getString(4);
                    col.email = cursor.getString(5);
                    result.add(col);
                } while (cursor.moveToNext());
            }
        } finally {
            AppComponents.sqlQuery.closeCursor(cursor);
        }

        return result;
    }

    /**
     * Loads all active surveys assigned to a specific user type.
     * Filters surveys based on assignment rules and active status.
     *
     * @param userType User type identifier
     * @return List of active surveys for the specified user type
     */
    public List<ReportRecord> loadActiveSurveys(int userType) {
        List<ReportRecord> result = new ArrayList<>();
        Cursor cursor = null;

        try {
            StringBuilder query = new StringBuilder();
            // DISTINCT m.* collapses a survey that is assigned to the same user type several times
            // into one row.
            query.append(PollUtils.joinObjects(
                "SELECT DISTINCT m.* FROM MSTENCUESTA m INNER JOIN MSTASIGNACIONENCUESTAS a ",
                "ON m.IdEncuesta = a.IdEncuesta WHERE m.Activo = 1 AND a.IdTipoUsuario = ", userType));

            cursor = runQuery(query.toString());
            if (cursor.moveToFirst()) {
                do {
                    // m.* is read by position, so the values in columns 0 to 3 depend on the
                    // declared column order of MSTENCUESTA; date is not read and is set to 0.
                    ReportRecord encuesta = new ReportRecord();
                    encuesta.id = cursor.getInt(0);
                    encuesta.title = cursor.getString(1);
                    encuesta.description = cursor.getString(2);
                    encuesta.level = cursor.getInt(3);
                    encuesta.date = 0;

                    result.add(encuesta);
                } while (cursor.moveToNext());
            }
        } finally {
            AppComponents.sqlQuery.closeCursor(cursor);
        }

        return result;
    }

    /**
     * Loads root-level questions of a survey (questions without parent dependency).
     * Returns questions with no parent or that appear at the top level of hierarchy.
     *
     * @param surveyId Survey identifier
     * @return List of root-level questions
     */
    public List<SurveyStatus> loadRootQuestions(int surveyId) {
        List<SurveyStatus> result = new ArrayList<>();

        Cursor cursor = null;

        try {
            StringBuilder query = new StringBuilder();
            // A root question is one whose resolved dependent answer, found with the same CASE as
            // in loadDependentQuestions, is 0. The query further keeps only links with pEliminado
            // = 0 and questions with Activo = 1.
            query.append(PollUtils.joinObjects("SELECT DISTINCT det.IdEncuesta,det.IdPreguntaPadre,",
                    " case when pt.IdTipoPregunta = 4 or pt.IdTipoPregunta = 6 then dett.IdRespuestaDepende else det.IdRespuestaDepende end as IdRespuestaDepende",
                    ",p.IdPregunta,p.Descripcion as Pregunta,p.IdTipoPregunta,p.IdTipoHija,p.RespuestaRequerida,p.Observacion,p.Adjunto ",
                    "FROM DETENCUESTAS det inner join PREGUNTAS p on p.IdPregunta=det.IdPregunta",
                    " left join PREGUNTAS pt on det.IdPreguntaPadre = pt.IdPregunta ",
                    " left join DETENCUESTAS dett on dett.IdPregunta = pt.IdPregunta ",
                    "WHERE det.IdEncuesta=", surveyId,
                    " and case when pt.IdTipoPregunta = 4 or pt.IdTipoPregunta = 6 then dett.IdRespuestaDepende else det.IdRespuestaDepende end = 0 ",
                    " and det.pEliminado = 0 and p.Activo = 1 ORDER BY det.OrdenPregunta"));

            cursor = runQuery(query.toString());
            if (cursor.moveToFirst()) {
                do {
                    // Mapping matches loadDependentQuestions, so root and dependent question lists
                    // hold their values in the same fields.
                    SurveyStatus pregunta = new SurveyStatus();
                    pregunta.idSurvey = cursor.getInt(0);
                    pregunta.idQuestion = cursor.getInt(1);
                    pregunta.idAnswer = cursor.getInt(2);
                    pregunta.position = cursor.getInt(3);
                    pregunta.label = cursor.getString(4);
                    pregunta.status = cursor.getInt(5);
                    pregunta.count = cursor.getInt(6);
                    pregunta.sent = cursor.getInt(7) == 1;
                    pregunta.synced = cursor.getInt(8) == 1;
                    pregunta.active = cursor.getInt(9) == 1;

                    result.add(pregunta);
                } while (cursor.moveToNext());
            }
        } finally {
            AppComponents.sqlQuery.closeCursor(cursor);
        }

        return result;
    }

    /**
     * Loads the active, non-deleted questions of a survey, leaving out group questions
     * and questions whose parent is of type 6.
     *
     * @param surveyId Survey identifier
     * @return List of questions with full metadata
     */
    public List<SurveyStatus> loadVisibleQuestions(int surveyId) {
        List<SurveyStatus> questions = new ArrayList<>();
        Cursor cursor = null;

        try {
            StringBuilder query = new StringBuilder();
            // Unlike the loaders above, only a type 4 parent redirects IdPreguntaPadre and
            // IdRespuestaDepende to the parent's link (dg). Children of type 6 parents are
            // excluded in the WHERE clause, and type 4 questions themselves are dropped.
            query.append(PollUtils.joinObjects(
                    "SELECT DISTINCT a.IdEncuesta,CASE when IFNULL(pg.IdTipoPregunta,0) = 4 then dg.IdPreguntaPadre else a.IdPreguntaPadre end as IdPreguntaPadre",
                    ",CASE when IFNULL(pg.IdTipoPregunta,0) = 4 then dg.IdRespuestaDepende else a.IdRespuestaDepende end as IdRespuestaDepende",
                    ", a.IdPregunta, b.Descripcion as Pregunta, b.IdTipoPregunta, b.IdTipoHija, b.RespuestaRequerida ",
                    ", case when IFNULL(pg.IdTipoPregunta,0) = 4 then pg.Descripcion else '' end as Titulo, b.Observacion, b.Adjunto ",
                    "FROM DetEncuestas as a inner join Preguntas as b on a.IdPregunta = b.IdPregunta ",
                    "left join DetEncuestas as dg on a.IdPreguntaPadre = dg.IdPregunta ",
                    "left join Preguntas as pg on dg.IdPregunta = pg.IdPregunta ",
                    "WHERE a.IdEncuesta = ", surveyId, " and IFNULL(pg.IdTipoPregunta,0) <> 6 and b.IdTipoPregunta <> 4",
                    " and b.Activo = 1 and a.pEliminado = 0 ",
                    "ORDER BY a.IdEncuesta, a.OrdenPregunta"));

            cursor = runQuery(query.toString());

            if (cursor.moveToFirst()) {
                do {
                    // Column 8 (Titulo, the type 4 parent's text or '') goes to note. Columns 9
                    // and 10 (Observacion, Adjunto) become synced and active when equal to 1, and
                    // column 7 (RespuestaRequerida) becomes sent when non-zero. priority is fixed
                    // at 1.
                    SurveyStatus question = new SurveyStatus();
                    question.idSurvey = cursor.getInt(0);
                    question.idQuestion = cursor.getInt(1);
                    question.idAnswer = cursor.getInt(2);
                    question.position = cursor.getInt(3);
                    question.label = cursor.getString(4);
                    question.status = cursor.getInt(5);
                    question.count = cursor.getInt(6);
                    question.note = cursor.getString(8);
                    question.priority = 1;
                    question.synced = cursor.getInt(9) == 1;
                    question.active = cursor.getInt(10) == 1;
                    question.sent = cursor.getInt(7) != 0;

                    questions.add(question);
                } while (cursor.moveToNext());
            }
        } finally {
            AppComponents.sqlQuery.closeCursor(cursor);
        }

        return questions;
    }

    /**
     * Loads all answer options for a specific question.
     *
     * @param _idPregunta Question identifier
     * @return List of available answers for the question
     */
    public List<AnswerRecord> loadAnswerOptions(int _idPregunta) {
        List<AnswerRecord> result = new ArrayList<>();
        Cursor cursor = null;
        try {
            // The inner join keeps only answers that have a DETENCUESTAS link for the same
            // question with rEliminado = 0. DISTINCT removes repeats when the same question and
            // answer are linked in several surveys. Rows come back in RESPUESTAS.Orden order.
            cursor = runQuery(PollUtils.joinObjects("SELECT DISTINCT r.IdRespuesta, r.IdPregunta, r.Descripcion FROM RESPUESTAS as r ",
                    " INNER JOIN DETENCUESTAS as d on r.IdRespuesta = d.IdRespuesta AND r.IdPregunta = d.IdPregunta ",
                    "WHERE d.rEliminado = 0 AND r.IdPregunta=",
                    _idPregunta,
                    " ORDER BY r.Orden"));

            // An empty result returns the still-empty list early, and the finally block still
            // closes the cursor.
            if (cursor.getCount() == 0) {
                return result;
            }

            if (cursor.moveToFirst()) {
                do {
                    AnswerRecord col = new AnswerRecord();
                    col.idAnswer = cursor.getInt(0);
                    col.idQuestion = cursor.getInt(1);
                    col.value = cursor.getString(2);
                    result.add(col);
                } while (cursor.moveToNext());
            }
        } finally {
            AppComponents.sqlQuery.closeCursor(cursor);
        }
        return result;
    }

    /**
     * Retrieves the dependent answer ID for a question.
     * Used to determine conditional visibility of questions based on parent answers.
     *
     * @param idPregunta Question identifier
     * @return Answer ID this question depends on, or 0 if independent
     */
    public int getDependentAnswerId(int idPregunta) {
        Cursor cursor = null;
        try {
            StringBuilder query = new StringBuilder();
            // Uses the same CASE as loadDependentQuestions, so a question under a type 4 or 6
            // parent reports the parent's dependent answer. When several rows come back, only the
            // first one is read.
            query.append(PollUtils.joinObjects(
                    "select case when pt.IdTipoPregunta = 4 or pt.IdTipoPregunta = 6 then dett.IdRespuestaDepende else det.IdRespuestaDepende end as IdRespuestaDepende ",
                    " from DETENCUESTAS det inner join PREGUNTAS p on p.IdPregunta=det.IdPregunta",
                    " left join PREGUNTAS pt on det.IdPreguntaPadre = pt.IdPregunta ",
                " left join DETENCUESTAS dett on dett.IdPregunta = pt.IdPregunta ", " where det.IdPregunta=", idPregunta));
            cursor = runQuery(query.toString());
            // Unlike most loaders, a null cursor is tolerated here and leads to the 0 result.
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    return cursor.getInt(0);
                }
            }
        } finally {
            AppComponents.sqlQuery.closeCursor(cursor);
        }

        // Reached when the cursor is null or empty, so a question without any DETENCUESTAS row
        // reads as independent.
        return 0;
    }

    /**
     * Deletes all response details for a resolved survey.
     * Removes answers and responses without deleting the survey header record.
     *
     * @param idEncuestaResuelta Resolved survey identifier
     */
    public void deleteResponseDetails(int idEncuestaResuelta) {
        // Non-positive ids are ignored. A failing delete is logged and not rethrown, so the caller
        // continues either way.
        if (idEncuestaResuelta > 0) {
            try {
                db.delete("DETENCUESTARESUELTA", PollUtils.joinObjects("IdEncuestaResuelta=", idEncuestaResuelta), null);

            } catch (Exception ex) {
                Logger.log(ex);
            }
        }
    }

    /**
     * Deletes a resolved survey header record.
     *
     * @param idEncuestaResuelta Resolved survey identifier
     */
    public void deleteResolvedSurvey(int idEncuestaResuelta) {
        // Only the header row is removed. Its answer rows in DETENCUESTARESUELTA stay unless
        // deleteResponseDetails, or deleteResolvedSurveyDetails with header true, is also called.
        if (idEncuestaResuelta > 0) {
            try {
                db.delete("MSTENCUESTARESUELTA", PollUtils.joinObjects("IdEncuestaResuelta=", idEncuestaResuelta), null);

            } catch (Exception ex) {
                Logger.log(ex);
            }
        }
    }

    /**
     * Saves or updates a survey master record.
     * Creates new survey or updates existing survey metadata.
     *
     * @param pMstEncuesta Survey data object
     * @param mode Save mode: "I" for insert, anything else for update
     */
    public void saveSurvey(ReportRecord pMstEncuesta, String mode) {
        ContentValues values = new ContentValues();
        if (mode.equals("I")) {
            // The key column is written only on insert. An update matches on pMstEncuesta.id and
            // leaves IdEncuesta as stored.
            values.put("IdEncuesta", pMstEncuesta.id);
        }

        values.put("Descripcion", pMstEncuesta.title);
        values.put("Introduccion", pMstEncuesta.description);
        values.put("IdEmpresa", pMstEncuesta.level);
        // lastSurveyUpdate returns the MAX of this FechaNum column.
        values.put("FechaNum", pMstEncuesta.date);
        // A set flag forces Activo to 0; otherwise rank is stored, and loadActiveSurveys lists the
        // survey only when that value is 1. Example: flag false and rank 1 store Activo 1, while
        // flag true and rank 1 store Activo 0.
        values.put("Activo", (pMstEncuesta.flag ? 0 : pMstEncuesta.rank));

        if (mode.equals("I")) {
            db.insert("MSTENCUESTA", null, values);
        } else {
            db.update("MSTENCUESTA", values, PollUtils.joinObjects("IdEncuesta=", pMstEncuesta.id), null);
        }
    }

    /**
     * Loads the non-group children of a group question (types 4 and 6), filtered by
     * comparing their dependent answer with 0 using the given operator.
     */
    public List<SurveyStatus> loadQuestionsByParent(int idPregunta, String operator) {
        List<SurveyStatus> _respuesta = new ArrayList<>();

        Cursor cursor = null;
        try {
            // operator is placed between d.IdRespuestaDepende and 0. Example: "=" gives the
            // condition d.IdRespuestaDepende=0 and selects children without a dependent answer,
            // while ">" selects children that have one.
            cursor = runQuery(PollUtils.joinObjects("SELECT DISTINCT d.IdEncuesta,IdPreguntaPadre,", "IdRespuestaDepende,p.IdPregunta,p.Descripcion as Pregunta,",
                    "p.IdTipoPregunta, p.IdTipoHija,p.RespuestaRequerida ", "FROM PREGUNTAS p inner join DETENCUESTAS d on p.IdPregunta=d.IdPregunta ",
                    "inner join PREGUNTAS P2 on p2.IdPregunta=d.IdPreguntaPadre ", "WHERE p2.IdPregunta=",
                    idPregunta,
                    " and d.IdRespuestaDepende",
                    operator,
                    "0 and p.IdTipoPregunta<>4",
                    " and p2.IdTipoPregunta in (4,6) ",
                    "ORDER BY d.OrdenPregunta"));

            if (cursor.moveToFirst()) {
                do {
                    // Mapping matches loadChildQuestions: columns 0 to 6 are positional, and a
                    // non-zero column 7 sets sent. The return sits inside the try, so the finally
                    // block closes the cursor before the list reaches the caller.
                    SurveyStatus pregunta = new SurveyStatus();
                    pregunta.idSurvey = cursor.getInt(0);
                    pregunta.idQuestion = cursor.getInt(1);
                    pregunta.idAnswer = cursor.getInt(2);
                    pregunta.position = cursor.getInt(3);
                    pregunta.label = cursor.getString(4);
                    pregunta.status = cursor.getInt(5);
                    pregunta.count = cursor.getInt(6);
                    pregunta.sent = cursor.getInt(7) != 0;

                    _respuesta.add(pregunta);
                } while (cursor.moveToNext());
            }

            return _respuesta;
        } finally {
            AppComponents.sqlQuery.closeCursor(cursor);
        }
    }

    /**
     * Saves or updates a question record in the database.
     * Handles insert and update operations based on mode parameter.
     *
     * @param pPregunta Question data object to save
     * @param mode Save mode: "I" for insert, anything else for update
     */
    public void saveQuestion(SurveyStatus pPregunta, String mode) {
        ContentValues values = new ContentValues();
        // This write is the inverse of the loaders' mapping: position goes to IdPregunta, status
        // to IdTipoPregunta, count to IdTipoHija, sent to RespuestaRequerida, synced to
        // Observacion and active to Adjunto. A SurveyStatus read by loadRootQuestions therefore
        // writes back to the same columns.
        if (mode.equals("I")) {
            values.put("IdPregunta", pPregunta.position);
        }

        final int val = pPregunta.sent ? 1 : 0;
        values.put("IdEncuesta", pPregunta.idSurvey);
        values.put("Descripcion", pPregunta.label);
        values.put("IdTipoPregunta", pPregunta.status);
        values.put("IdTipoHija", pPregunta.count);
        values.put("FechaNum", pPregunta.timestamp);
        values.put("RespuestaRequerida", val);
        // synced is put as a Boolean, which Android binds as 1 or 0, matching the == 1 test used
        // when Observacion is read back.
        values.put("Observacion", pPregunta.synced);
        values.put("Adjunto", (pPregunta.active ? 1 : 0));
        // done forces Activo to 0; otherwise priority is stored. loadRootQuestions and
        // loadVisibleQuestions keep only questions whose Activo is 1.
        values.put("Activo", (pPregunta.done ? 0 : pPregunta.priority));

        if (mode.equals("I")) {
            db.insert("PREGUNTAS", null, values);
        } else {
            db.update("PREGUNTAS", values, PollUtils.joinObjects("IdPregunta=", pPregunta.position), null);
        }
    }

    /**
     * @return the latest survey timestamp, 1 when no row is returned, 0 on error
     */
    public long lastSurveyUpdate() {
        long dt = 0;
        Cursor cursor = null;

        try {
            cursor = runQuery("Select Max(FechaNum) from MSTENCUESTA");

            // MAX without GROUP BY returns one row even on an empty table, holding NULL, so the
            // fallback of 1 applies only when runQuery gives a null or rowless cursor.
            if (cursor != null && cursor.moveToFirst()) {
                dt = cursor.getLong(0);
            } else {
                dt = 1;
            }
        } catch (Exception ex) {
            Logger.log(ex);
            dt = 0;
        } finally {
            AppComponents.sqlQuery.closeCursor(cursor);
        }

        return dt;
    }

    /**
     * @return the latest attachment timestamp, 1 when no row is returned, 0 on error
     */
    public long lastAttachmentUpdate() {
        long dt = 0;
        Cursor cursor = null;

        try {
            cursor = runQuery("Select Max(FechaNum) from DETPREGUNTAADJUNTO");

            // Same fallback rules as lastSurveyUpdate, applied to the attachment timestamps that
            // saveAttachment writes.
            if (cursor != null && cursor.moveToFirst()) {
                dt = cursor.getLong(0);
            } else {
                dt = 1;
            }
        } catch (Exception ex) {
            Logger.log(ex);
            dt = 0;
        } finally {
            AppComponents.sqlQuery.closeCursor(cursor);
        }

        return dt;
    }

    /**
     * @return the latest answer timestamp, 1 when no row is returned, 0 on error
     */
    public long lastAnswerUpdate() {
        long dt = 0;
        Cursor cursor = null;

        try {
            cursor = runQuery("Select Max(FechaNum) from RESPUESTAS");

            // Same fallback rules as lastSurveyUpdate, applied to the answer-option timestamps
            // that saveAnswerOption writes.
            if (cursor != null && cursor.moveToFirst()) {
                dt = cursor.getLong(0);
            } else {
                dt = 1;
            }
        } catch (Exception ex) {
            Logger.log(ex);
            dt = 0;
        } finally {
            AppComponents.sqlQuery.closeCursor(cursor);
        }

        return dt;
    }

    /**
     * Returns 0 when no row is read. Unlike the last...Update methods, this method catches no
     * exceptions, so failures reach the caller.
     */
    public int maxResolvedSurveyId() {
        int id = 0;
        Cursor cursor = null;
        try {
            cursor = runQuery("Select Max(IdEncuestaResuelta) from MstEncuestaResuelta");

            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    id = cursor.getInt(0);
                }
            }
        } finally {
            AppComponents.sqlQuery.closeCursor(cursor);
        }

        return id;
    }

    /**
     * Unlike the other last...Update methods, there is no fallback of 1: a missing row and a
     * caught failure both return 0.
     */
    public long lastAssignmentUpdate() {
        long dt = 0;

        Cursor cursor = null;

        try {
            cursor = runQuery("Select Max(FechaNum) from MSTASIGNACIONENCUESTAS");

            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    dt = cursor.getLong(0);
                }
            }
        } catch (Exception ex) {
            Logger.log(ex);
        } finally {
            AppComponents.sqlQuery.closeCursor(cursor);
        }

        return dt;
    }

    /**
     * Same join and positional mapping as loadResponseValues, narrowed to one question and without
     * Observacion, so email stays unset.
     */
    public List<ContactRecord> loadResponseValuesForQuestion(int idEncuestaResuelta, int idPregunta) {
        List<ContactRecord> result = new ArrayList<>();
        Cursor cursor = null;
        try {
            cursor = runQuery(PollUtils.joinObjects("SELECT DISTINCT r.IdPregunta, r.IdRespuesta, r.Valor,r.Duracion,r.FechaAudio",
                " FROM MSTENCUESTARESUELTA m ",
                    " INNER JOIN DETENCUESTARESUELTA r ON m.IdEncuestaResuelta = r.IdEncuestaResuelta ",
                " INNER JOIN DETENCUESTAS D ON D.IdPregunta=r.IdPregunta WHERE m.IdEncuestaResuelta = ",
                idEncuestaResuelta, " AND r.IdPregunta = ", idPregunta,
                " ORDER BY d.OrdenPregunta"));

            if (cursor.moveToFirst()) {
                do {
                    ContactRecord col = new ContactRecord();
                    col.id = cursor.getInt(0);
                    col.idType = cursor.getInt(1);
                    col.name = cursor.getString(2);
                    col.phone = cursor.getString(3);
                    col.address = cursor.getString(4);

                    result.add(col);
                } while (cursor.moveToNext());
            }
        } finally {
            AppComponents.sqlQuery.closeCursor(cursor);
        }
        return result;
    }

    public List<VisitRecord> loadAttachments(int idPregunta) {
        List<VisitRecord> attachments = new ArrayList<>();

        Cursor cursor = null;
        try {
            cursor = runQuery(PollUtils.joinObjects("SELECT * FROM DETPREGUNTAADJUNTO WHERE IdPregunta=", idPregunta));

            if (cursor.moveToFirst()) {
                do {
                    VisitRecord attachment = new VisitRecord();
                    // SELECT * is read by position into idVisit, idAccount, type and subject.
                    // saveAttachment writes these fields as IdDetPreguntaAdjunto, IdPregunta,
                    // IdTipoAdjunto and Nombre, so the mapping depends on the table declaring its
                    // columns in that order.
                    attachment.idVisit = cursor.getInt(0);
                    attachment.idAccount = cursor.getInt(1);
                    attachment.type = cursor.getInt(2);
                    attachment.subject = cursor.getString(3);
                    attachments.add(attachment);
                } while (cursor.moveToNext());
            }

            return attachments;
        } finally {
            AppComponents.sqlQuery.closeCursor(cursor);
        }
    }

    /**
     * @return the latest question timestamp, 1 when no row is returned, 0 on error
     */
    public long lastQuestionUpdate() {
        long dt = 0;
        Cursor cursor = null;

        try {
            cursor = runQuery("Select Max(FechaNum) from PREGUNTAS");

            // Same fallback rules as lastSurveyUpdate, applied to the question timestamps that
            // saveQuestion writes.
            if (cursor != null && cursor.moveToFirst()) {
                dt = cursor.getLong(0);
            } else {
                dt = 1;
            }
        } catch (Exception ex) {
            Logger.log(ex);
            dt = 0;
        } finally {
            AppComponents.sqlQuery.closeCursor(cursor);
        }

        return dt;
    }

    public void saveAnswerOption(AnswerRecord pRespuesta, String mode) {
        ContentValues values = new ContentValues();
        if (mode.equals("I")) {
            values.put("IdRespuesta", pRespuesta.idAnswer);
        }

        values.put("IdPregunta", pRespuesta.idQuestion);
        values.put("Descripcion", pRespuesta.value);
        values.put("FechaNum", pRespuesta.timestamp);
        values.put("Orden", pRespuesta.score);

        // selected forces Eliminado to 0; otherwise rank is stored.
        values.put("Eliminado", (pRespuesta.selected ? 0 : pRespuesta.rank));

        // Mode "I" inserts only when selected is false. With selected true, it falls through to an
        // update keyed on IdRespuesta, and that update also carries the IdRespuesta put above. Any
        // other mode updates.
        if (mode.equals("I") && !pRespuesta.selected) {
            db.insert("RESPUESTAS", null, values);
        } else {
            db.update("RESPUESTAS", values, PollUtils.joinObjects("IdRespuesta=", pRespuesta.idAnswer), null);
        }
    }

    public void deleteAnswersOfSurvey(int idEncuesta) {
        Cursor cursor = null;
        try {
            // Answers are found through PREGUNTAS, so this must run before the survey's questions
            // are deleted, as saveAssignment does. No transaction is opened here: if one delete
            // throws, the earlier ones remain and the error is only logged.
            cursor = runQuery(PollUtils.joinObjects("select IdPregunta from PREGUNTAS where IdEncuesta=", idEncuesta));
            if (cursor != null && cursor.moveToFirst()) {
                do {
                    int idPregunta = cursor.getInt(0);
                    db.delete("RESPUESTAS", PollUtils.joinObjects("IdPregunta=", idPregunta), null);
                } while (cursor.moveToNext());
            }
        } catch (Exception ex) {
            Log.e("execdbEncuestasV2", "Error ocurred while deleting answers", ex);
        } finally {
            AppComponents.sqlQuery.closeCursor(cursor);
        }
    }

    public void saveQuestionLink(QuestionLink pDetEncuesta, String mode) {
        ContentValues values = new ContentValues();
        values.put("IdEncuesta", pDetEncuesta.idSurvey);
        values.put("IdPregunta", pDetEncuesta.idQuestion);

        values.put("IdPreguntaPadre", pDetEncuesta.parentQuestionId);
        values.put("IdRespuestaDepende", pDetEncuesta.dependsAnswerId);
        values.put("IdRespuesta", pDetEncuesta.answerId);
        values.put("OrdenPregunta", pDetEncuesta.questionOrder);

        // Removal flags are stored as 1 or 0. The loaders keep questions with pEliminado = 0 and
        // answer options with rEliminado = 0.
        values.put("pEliminado", pDetEncuesta.questionRemoved ? 1 : 0);
        values.put("rEliminado", pDetEncuesta.answerRemoved ? 1 : 0);

        if (mode.equals("I")) {
            db.insert("DETENCUESTAS", null, values);
        } else {
            // A link row is identified by survey, question and answer together, which lets one
            // question have several DETENCUESTAS rows, one per answer. The update rewrites every
            // column of the matching row.
            db.update("DETENCUESTAS", values, PollUtils.joinObjects("IdEncuesta=", pDetEncuesta.idSurvey, " and IdPregunta=", pDetEncuesta.idQuestion + " and IdRespuesta=", pDetEncuesta.answerId), null);
        }
    }

    public boolean hasResolvedDetail(int idEncuesta, int idPregunta, int idRespuesta) {
        Cursor cursor = null;
        try {
            // Looks in DETENCUESTAS for a link with this survey, question and answer, and answers
            // true as soon as one row exists.
            cursor = runQuery(PollUtils.joinObjects("SELECT * FROM DETENCUESTAS where IdEncuesta=", idEncuesta, " and IdPregunta=", idPregunta, " and IdRespuesta=", idRespuesta));

            if (cursor != null) if (cursor.moveToFirst()) {
                return true;
            }
        } finally {
            AppComponents.sqlQuery.closeCursor(cursor);
        }
        return false;
    }

    /**
     * Inserts ("I") or updates ("U") an assignment; any other mode removes the survey and
     * everything linked to it, unless it has an unsent resolution.
     */
    public void saveAssignment(SummaryRecord pMstAsignacionEncuestas, String mode) {
        ContentValues values = new ContentValues();

        // Insert stores the assignment id, the survey (count), the user type (total) and FechaNum.
        // Update refreshes only FechaNum for the assignment id.
        if (mode.equals("I")) {
            values.put("IdAsignacion", pMstAsignacionEncuestas.idSummary);
            values.put("IdEncuesta", pMstAsignacionEncuestas.count);
            values.put("IdTipoUsuario", pMstAsignacionEncuestas.total);
            values.put("FechaNum", pMstAsignacionEncuestas.date);

            db.insert("MSTASIGNACIONENCUESTAS", null, values);
        } else if (mode.equals("U")) {
            values.put("FechaNum", pMstAsignacionEncuestas.date);

            db.update("MSTASIGNACIONENCUESTAS", values, PollUtils.joinObjects("IdAsignacion=", pMstAsignacionEncuestas.idSummary), null);
        } else {
            // Removal runs only when code is 0; any other code leaves all rows in place.
            if (pMstAsignacionEncuestas.code == 0) {
                int idEncuesta = pMstAsignacionEncuestas.count;
                int idAsignacion = pMstAsignacionEncuestas.idSummary;
                Cursor cursor = null;

                try {
                    cursor = runQuery(PollUtils.joinObjects("select IdEncuestaResuelta,Enviado from MSTENCUESTARESUELTA where IdEncuesta=", idEncuesta));

                    List<Integer> idsEncuestaResuelta = new ArrayList<>();
                    // enviado starts at 1 and takes the minimum Enviado over the survey's
                    // resolutions, so one resolution at 0 or -1 blocks the removal. Example:
                    // values 1 and 1 give 1, and the survey is removed; values 1 and -1 give -1,
                    // and nothing is deleted; no resolutions leave 1, and the survey is removed.
                    int enviado = 1;

                    if (cursor != null && cursor.moveToFirst()) {
                        do {
                            idsEncuestaResuelta.add(cursor.getInt(0));
                            enviado = Math.min(enviado, cursor.getInt(1));
                        } while (cursor.moveToNext());
                    }

                    if (enviado > 0) {
                        // Order matters. deleteAnswersOfSurvey finds answers through PREGUNTAS, so
                        // it runs before PREGUNTAS is cleared. The resolved ids were collected
                        // before MSTENCUESTARESUELTA is deleted, because the detail rows are
                        // removed by those ids afterwards. No transaction wraps these steps, so a
                        // failure midway leaves the earlier deletes in place.
                        deleteAnswersOfSurvey(idEncuesta);
                        db.delete("PREGUNTAS", PollUtils.joinObjects("IdEncuesta=", idEncuesta), null);
                        db.delete("DETENCUESTAS", PollUtils.joinObjects("IdEncuesta=", idEncuesta), null);
                        db.delete("MSTASIGNACIONENCUESTAS", PollUtils.joinObjects("IdAsignacion=", idAsignacion), null);
                        db.delete("MSTENCUESTARESUELTA", PollUtils.joinObjects("IdEncuesta=", idEncuesta), null);
                        for (int idEncuestaResuelta : idsEncuestaResuelta) {
                            db.delete("DETENCUESTARESUELTA", PollUtils.joinObjects("IdEncuestaResuelta=", idEncuestaResuelta), null);
                        }
                        db.delete("MSTENCUESTA", PollUtils.joinObjects("IdEncuesta=", idEncuesta), null);
                    }
                } catch (Exception ex) {
                    Log.e("execdbEncuestasV2", "Error ocurred while deleting assignments", ex);
                } finally {
                    AppComponents.sqlQuery.closeCursor(cursor);
                }
            }
        }
    }

    public void saveAttachment(VisitRecord attachment, String mode) {
        ContentValues values = new ContentValues();

        // Mode "D" deletes by idVisit and ignores the other fields. "I" inserts the row with its
        // id, and any other mode updates the row matching idVisit.
        if (mode.equals("D")) {
            db.delete("DETPREGUNTAADJUNTO", PollUtils.joinObjects("IdDetPreguntaAdjunto=", attachment.idVisit), null);
        } else {
            if (mode.equals("I")) {
                values.put("IdDetPreguntaAdjunto", attachment.idVisit);
            }

            values.put("IdPregunta", attachment.idAccount);
            values.put("IdTipoAdjunto", attachment.type);
            values.put("Nombre", attachment.subject);
            // lastAttachmentUpdate returns the MAX of this FechaNum column.
            values.put("FechaNum", attachment.date);

            if (mode.equals("I")) {
                db.insert("DETPREGUNTAADJUNTO", null, values);
            } else {
                db.update("DETPREGUNTAADJUNTO", values, PollUtils.joinObjects("IdDetPreguntaAdjunto=", attachment.idVisit), null);
            }
        }
    }

    /**
     * latitud and longitud fill the start coordinates, and lat and lon fill the current ones.
     * IdEncuestaResuelta is not set here and the new id is not returned.
     */
    public void insertResolvedSurvey(int idEncuesta, int idEmpleado, String latitud, String longitud, String lat, String lon, int idCuenta, String cuenta, boolean enviado, String fecha) {
        ContentValues values = new ContentValues();
        values.put("IdEncuesta", idEncuesta);
        values.put("IdEmpleado", idEmpleado);
        values.put("LatitudInicio", latitud);
        values.put("LongitudInicio", longitud);
        values.put("Latitud", lat);
        values.put("Longitud", lon);
        values.put("IdCuenta", idCuenta);
        // A true enviado is stored as -1, which searchResolvedSurveys labels 'Borrador', and false
        // as 0 ('No enviada'). The value 1 ('Enviada') is set later by markResponsesSent,
        // markResolvedSent or updateSentStatus.
        values.put("enviado", enviado ? -1 : 0);
        values.put("FechaHoraDispInicia", fecha);
        // FechaHoraDisp records when this row was written, as device-local text in yyyy-MM-dd
        // HH:mm:ss. FechaHoraDispInicia keeps the time the caller passes in.
        values.put("FechaHoraDisp", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()).format(new Date()));
        values.put("Cuenta", cuenta);
        db.insert("MstEncuestaResuelta", null, values);
    }

    public void updateResolvedLocation(int idEncuestaResuelta, int idCuenta, String cuenta, String lat, String lon) {
        if (idEncuestaResuelta > 0) {
            ContentValues values = new ContentValues();

            values.put("IdCuenta", idCuenta);
            values.put("Latitud", lat);
            values.put("Longitud", lon);
            // Single quotes are stripped from cuenta before it is stored. A null cuenta throws
            // before the update runs.
            values.put("Cuenta", cuenta.replaceAll("'", ""));

            db.update("MSTENCUESTARESUELTA", values, PollUtils.joinObjects("IdEncuestaResuelta = ", idEncuestaResuelta), null);
        }
    }

    public void updateResolvedAccount(int idEncuestaResuelta, int idCuenta, String cuenta) {
        if (idEncuestaResuelta > 0) {
            ContentValues values = new ContentValues();
            values.put("IdCuenta", idCuenta);
            // Same quote stripping as updateResolvedLocation; the coordinates are left untouched.
            values.put("Cuenta", cuenta.replaceAll("'", ""));
            db.update("MSTENCUESTARESUELTA", values, PollUtils.joinObjects("IdEncuestaResuelta = ", idEncuestaResuelta), null);
        }
    }

    @SuppressLint("NewApi")
    public void saveResponseValue(int idEncuestaResuelta, int idPregunta, int idRespuesta, String valor, String observacion, String duracion, String fechaAudio, boolean isOpenTextAnswer, boolean hasData, boolean isEmpty) {
        ContentValues values = new ContentValues();
        // On the isEmpty path, an existing row for this resolution and question only has its Valor
        // overwritten. Without such a row, hasResolvedDetail stays false and the code below
        // inserts one.
        boolean hasResolvedDetail = false;
        if (isEmpty) {
            Cursor cursor = null;
            try {
                cursor = runQuery(PollUtils.joinObjects("SELECT * FROM DETENCUESTARESUELTA where IdEncuestaResuelta=",
                    idEncuestaResuelta, " and IdPregunta=", idPregunta));

                if (cursor != null) {
                    if (cursor.moveToFirst()) {
                        hasResolvedDetail = true;
                    }
                }
            } finally {
                AppComponents.sqlQuery.closeCursor(cursor);
            }

            if (hasResolvedDetail) {
                values.put("Valor", valor);
                db.update("DETENCUESTARESUELTA", values, PollUtils.joinObjects("IdEncuestaResuelta=", idEncuestaResuelta, " AND IdPregunta=", idPregunta), null);
            }

        } else if (isOpenTextAnswer && !hasData) {
            // An open-text answer without data removes every stored row for the question, because
            // idRespuesta 0 makes deleteResponseValue match on the question alone. The code below
            // then inserts a fresh row.
            deleteResponseValue(idEncuestaResuelta, idPregunta, 0);
        }

        try {
            // String.valueOf turns a null observacion into the text "null", which is not blank, so
            // with hasData set this branch is taken. values is reused, so after the isEmpty update
            // this also writes Valor again, together with Observacion, to every row of the
            // question.
            if (hasData && !String.valueOf(observacion).trim().isEmpty()) {
                values.put("Observacion", observacion);
                db.update("DETENCUESTARESUELTA", values, PollUtils.joinObjects("IdEncuestaResuelta=", idEncuestaResuelta, " AND IdPregunta=", idPregunta), null);
            } else if (!hasResolvedDetail) {
                values.put("IdEncuestaResuelta", idEncuestaResuelta);
                values.put("IdPregunta", idPregunta);
                values.put("IdRespuesta", idRespuesta);
                values.put("Valor", valor);
                values.put("Observacion", observacion);
                values.put("Duracion", duracion);
                values.put("FechaAudio", fechaAudio);

                db.insert("DETENCUESTARESUELTA", null, values);
            }
        } catch (Exception ex) {
            Logger.log(ex);
        }
    }

    public void updateSentStatus(int idEncuestaResuelta, int enviado) {
        if (idEncuestaResuelta > 0) {
            ContentValues values = new ContentValues();
            // Besides the new enviado value, FechaHoraDisp is reset to now, which moves the row
            // within the date ordering of searchResolvedSurveys.
            values.put("enviado", enviado);
            values.put("FechaHoraDisp", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()).format(new Date()));
            db.update("MSTENCUESTARESUELTA", values, PollUtils.joinObjects("IdEncuestaResuelta = ", idEncuestaResuelta), null);
        }
    }

    public void markResponsesSent() {
        ContentValues values = new ContentValues();
        values.put("enviado", 1);
        // Only rows at 0 become 1; rows at -1 keep their state.
        db.update("MstEncuestaresuelta", values, "enviado = 0", null);
    }

    public void markResolvedSent(int idEncuestaResuelta) {
        ContentValues values = new ContentValues();
        // No id check and no timestamp change here, unlike updateSentStatus.
        values.put("enviado", 1);
        db.update("MstEncuestaresuelta", values, PollUtils.joinObjects("IdEncuestaResuelta = ", idEncuestaResuelta), null);
    }

    /**
     * Searches the resolved surveys of an employee, grouped by sent state.
     *
     * @return the state titles at index 0 and the rows per state at index 1, or null if nothing matches
     */
    public Object[] searchResolvedSurveys(int idEmpleado, String valor) {
        // Search text for the answer subqueries, with quotes escaped for the SQL literal
        String str = valor.replace("'", "''");
        String _valor;
        Object[] columns = null;

        // There are three search modes. "%" clears both the answer text and the extra filter; a
        // non-blank value adds an account-or-answer filter; a blank value is appended as it is.
        // Example: "O'Brien" becomes O''Brien inside the answer LIKE and OBrien inside the Cuenta
        // LIKE.
        if (valor.equals("%")) {
            str = "";
            _valor = str;
        } else if (!valor.trim().equals("")) {
            // Valor IS NOT NULL refers to the answer matched by the LIKE on str. A resolution
            // therefore qualifies when its Cuenta contains the text or one of its type 1 or 12
            // answers does.
            _valor = PollUtils.joinObjects(" and (E.Cuenta COLLATE NOCASE LIKE '%", valor.replaceAll("'", "").trim(), "%' COLLATE NOCASE ", "  OR Valor IS NOT NULL)");
        } else {
            _valor = valor;
        }

        Cursor listado = null;
        Cursor findings = null;

        try {
            // This first query yields one row per distinct sent state among the matching
            // resolutions, together with its label. Its row count sizes both result arrays.
            findings = runQuery(PollUtils.joinObjects("SELECT DISTINCT case when enviado = 1 then 'Enviada' when enviado = -1 then 'Borrador' else 'No enviada' end Estado, enviado ",
                " FROM MSTENCUESTARESUELTA AS E ", " Left JOIN ", " (SELECT IdEncuestaResuelta,Valor FROM DETENCUESTARESUELTA  DETENCU", " INNER JOIN PREGUNTAS PREG on DETENCU.IdPregunta==PREG.IdPregunta and PREG.IdTipoPregunta IN (1,12) ",
                    " WHERE Valor COLLATE NOCASE LIKE '%" + str + "%' COLLATE NOCASE) DER ", " ON DER.IdEncuestaResuelta = E.IdEncuestaResuelta", " WHERE E.IdEmpleado=",
                idEmpleado, _valor, " ORDER BY E.FechaHoraDisp DESC"));

            if (findings != null) {
                if (findings.moveToFirst()) {
                    // columns is created only after a first state row exists, so the method
                    // returns null when no resolution matches.
                    columns = new Object[2];
                    String[] hallazgoTitulo = new String[findings.getCount()];

                    // Each inner array starts empty, so a state whose detail query finds no rows
                    // stays a zero-length array instead of null.
                    QuestionData[][] result = new QuestionData[findings.getCount()][0];
                    int j = 0;
                    do {
                        hallazgoTitulo[j] = findings.getString(0);

                        // The previous state's detail cursor is closed before the next runQuery
                        // replaces it; the finally block closes the last one.
                        AppComponents.sqlQuery.closeCursor(listado);
                        // For each state, the same filters are applied again with enviado fixed to
                        // that state. Valor is the first matching type 1 or 12 answer (LIMIT 1),
                        // or NULL.
                        listado = runQuery(PollUtils.joinObjects("SELECT DISTINCT E.IdEncuestaResuelta as _id, E.IdEncuesta, E.IdEmpleado, ",
                            " E.FechaHoraDisp Fecha,E.Latitud, E.Longitud, E.Enviado, ",
                                " case when enviado = 1 then 'Enviada' when enviado = -1 then 'Borrador' else 'No enviada' end Estado, ",
                                " E.IdCuenta, E.Cuenta, ME.Descripcion AS Encuesta, ME.Introduccion, E.LatitudInicio, E.LongitudInicio, ",
                            " (SELECT Valor FROM DETENCUESTARESUELTA  DETENCU INNER JOIN PREGUNTAS ", " PREG on DETENCU.IdPregunta==PREG.IdPregunta and PREG.IdTipoPregunta IN (1,12) ",
                            " WHERE E.IdEncuestaResuelta=DETENCU.IdEncuestaResuelta and Valor COLLATE NOCASE LIKE '%" + str + "%' COLLATE NOCASE LIMIT 1) Valor",
                            " FROM MSTENCUESTARESUELTA AS E INNER JOIN MSTENCUESTA AS ME ON E.IdEncuesta = ME.IdEncuesta ", "  WHERE E.IdEmpleado=",
                            idEmpleado,
                            _valor,
                            " AND enviado=",
                            findings.getInt(1),
                            "  ORDER BY E.FechaHoraDisp DESC"));

                        if (listado != null) {
                            if (listado.moveToFirst()) {
                                // The inner array is sized from the detail row count, and i1 fills
                                // it in row order.
                                result[j] = new QuestionData[listado.getCount()];

                                int i1 = 0;

                                do {
                                    // _id is passed twice, IdEmpleado (column 2) is skipped, and
                                    // columns 3 to 14 follow in order.
                                    result[j][i1] = new QuestionData(listado.getInt(0), listado.getInt(0), listado.getInt(1), listado.getString(3), listado.getString(4), listado.getString(5), listado.getInt(6),
                                        listado.getString(7), listado.getInt(8), listado.getString(9), listado.getString(10), listado.getString(11), listado.getString(12), listado.getString(13), listado.getString(14));
                                    i1++;
                                } while (listado.moveToNext());
                            }
                        }
                        // j advances for every state, including states whose detail query found
                        // nothing, so result stays aligned with hallazgoTitulo.
                        j++;
                    } while (findings.moveToNext());

                    columns[0] = hallazgoTitulo;
                    columns[1] = result;
                }
            }
        } finally {
            AppComponents.sqlQuery.closeCursor(findings);
            AppComponents.sqlQuery.closeCursor(listado);
        }

        return columns;
    }

    /**
     * Deletes the answers of a resolved survey and, optionally, its header.
     *
     * @param idEncuesta resolved survey identifier
     * @param header true to also delete the header record
     */
    public void deleteResolvedSurveyDetails(int idEncuesta, boolean header) {
        // Details are deleted first, then the header when requested. As in deleteResponseDetails,
        // a non-positive id does nothing and failures are only logged.
        if (idEncuesta > 0) {
            try {
                db.delete("DETENCUESTARESUELTA", PollUtils.joinObjects("IdEncuestaResuelta=", idEncuesta), null);

                if (header) {
                    db.delete("MSTENCUESTARESUELTA", PollUtils.joinObjects("IdEncuestaResuelta=", idEncuesta), null);
                }
            } catch (Exception ex) {
                Logger.log(ex);
            }
        }
    }

    public void deleteResponseValue(int idEncuestaResuelta, int idPregunta, int idRespuesta) {
        try {
            // idRespuesta 0 acts as a wildcard: every row of the question in this resolution is
            // deleted. saveResponseValue uses this for open-text answers without data.
            if (idRespuesta == 0) {
                db.execSQL(PollUtils.joinObjects("DELETE FROM DETENCUESTARESUELTA WHERE IdEncuestaResuelta=", idEncuestaResuelta, " AND IdPregunta=", idPregunta));
            } else {
                db.execSQL(PollUtils.joinObjects("DELETE FROM DETENCUESTARESUELTA WHERE IdEncuestaResuelta=", idEncuestaResuelta, " AND IdPregunta=", idPregunta, " AND IdRespuesta=", idRespuesta));
            }
        } catch (Exception ex) {
            Logger.log(ex);
        }
    }

    public boolean hasRecord(int primaryKey, String primaryColumn, String tableName) {
        Cursor cursor = null;
        try {
            // The table and column names become part of the SQL text, so they must be existing
            // identifiers. The method returns true as soon as one row matches.
            cursor = runQuery(PollUtils.joinObjects("SELECT * FROM ", tableName, " WHERE ", primaryColumn, " = ", primaryKey));
            if (cursor != null) if (cursor.moveToFirst()) {
                return true;
            }
        } finally {
            AppComponents.sqlQuery.closeCursor(cursor);
        }
        return false;
    }

    public void clearAllTables() {
        // Each DELETE runs as its own statement with no surrounding transaction. If one fails, the
        // exception propagates and the tables before it are already empty. MstCuentas is cleared
        // here although no other method in this class reads or writes it.
        db.execSQL("DELETE FROM MstEncuesta");
        db.execSQL("DELETE FROM Preguntas");
        db.execSQL("DELETE FROM Respuestas");
        db.execSQL("DELETE FROM DetEncuestas");
        db.execSQL("DELETE FROM MstAsignacionEncuestas");
        db.execSQL("DELETE FROM MstEncuestaResuelta");
        db.execSQL("DELETE FROM DetEncuestaResuelta");
        db.execSQL("DELETE FROM MstCuentas");
        db.execSQL("DELETE FROM DetPreguntaAdjunto");
    }
}
