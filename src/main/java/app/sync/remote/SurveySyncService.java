/*
 * Synchronizes survey data between the local database and a remote web service in both directions.
 * On the send path, unsent media answers are first checked for files that no longer exist on the
 * device. An XML document is then built from the unsent resolved surveys and their answers, each
 * remaining media file is uploaded by question type, the XML is posted, and the surveys are marked
 * sent when the reply's val element is 1. On the download path, encrypted credentials and five
 * last-change timestamps go to the server, and the JSON arrays it returns are merged into the
 * local tables, with attachment files fetched into the app's files folder. All three public
 * methods share the media prefixes and the service endpoint set in the constructor.
 */
package app.sync.remote;

import com.quavebex.corp.orders.AppComponents;

import timber.log.Timber;

import android.content.Context;
import android.database.Cursor;

import com.quavebex.corp.orders.appPedidos;
import com.quavebex.corp.msc15.modulemenu.Section;
import com.quavebex.encuestasV2.MediaType;
import com.quavebex.encuestasV2.FileManager;
import com.quavebex.encuestasV2.PollUtils;
import com.quavebex.encuestasV2.model.AnswerRecord;
import com.quavebex.encuestasV2.model.QuestionLink;
import com.quavebex.encuestasV2.model.ReportRecord;
import com.quavebex.encuestasV2.model.SummaryRecord;
import com.quavebex.encuestasV2.model.SurveyStatus;
import com.quavebex.encuestasV2.model.VisitRecord;

import app.codec.AesCipher;
import app.network.CipherEndpoints;
import app.db.SurveyDao;

import java.io.File;
import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.commons.lang3.StringEscapeUtils;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

/**
 * companyId, sessionInfo, webService, userName, userCode and authKey are reached through this but
 * not declared here, so they come from the SyncBase superclass.
 */
public class SurveySyncService extends SyncBase
{
  /**
   * Directory prefixes for image, audio and video files, filled once in the constructor from
   * MediaType. Prepending one to a stored answer value gives the full path of that answer's file.
   */
  private String imagePrefix = "";
  private String audioPrefix = "";
  private String videoPrefix = "";
  /**
   * Absolute folder where downloaded question attachments are written, and the folder that
   * isInsideFolder checks names against.
   */
  private String attachmentPath = "";
  /**
   * Base URL of the survey service: companyId followed by MSCEncuestas/. Each call appends a
   * service method name to it.
   */
  private String serviceEndpoint = "";

  public SurveySyncService(appPedidos app)
  {
    super(app);
    MediaType attachment = MediaType.Attachment;
    // The attachment base path is set before getValue is read, so attachmentPath resolves under
    // the app's private files directory.
    attachment.setBasePath(app.getFilesDir().getAbsolutePath());
    this.attachmentPath = attachment.getValue();
    this.imagePrefix = MediaType.Image.getValue();
    this.audioPrefix = MediaType.Audio.getValue();
    this.videoPrefix = MediaType.Video.getValue();
    this.serviceEndpoint = (this.companyId + "MSCEncuestas/");
  }

  /**
   * Returns true when nothing was pending or the server accepted the batch. A surveyId above zero
   * limits both queries to that one survey; zero or a negative id sends all unsent surveys.
   * Answers whose files were found missing still go into the XML, but their upload is skipped.
   * Returns false on a failed upload, a database or parse error, or a reply without val 1.
   */
  public boolean sendPendingSurveys(Context context, boolean checkFiles, int surveyId)
  {
    String filter;
    // Example: surveyId 42 gives " AND er.IdEncuestaResuelta = 42 ", which is appended to both
    // WHERE clauses. Later, a non-empty filter also selects the single-survey mark.
    if (surveyId > 0)
      filter = " AND er.IdEncuestaResuelta = " + String.valueOf(surveyId) + " ";
    else
      filter = "";
    AesCipher cipher = null;
    SurveyDao dao = null;
    Cursor mediaCursor = null;
    // Comma separated names of attached files that no longer exist on the device
    String missingFiles = ",";
    try
    {
      cipher = new AesCipher();
      dao = new SurveyDao(context);
      // Lists distinct unsent answers of media question types 8 to 11 that have a non-empty value.
      // Column 0 is the survey id, 1 the question type and 2 the stored value.
      mediaCursor = dao.runQuery("Select distinct er.IdEncuestaResuelta, p.IdTipoPregunta, der.Valor from MstEncuestaResuelta as er inner join DetEncuestaResuelta as der on er.IdEncuestaResuelta = der.IdEncuestaResuelta inner join PREGUNTAS as p on der.IdPregunta = p.IdPregunta where p.IdTipoPregunta IN (8, 9, 10, 11) " + filter + " and er.enviado = 0 and ifnull(der.Valor,'') <> '' ;");
      // When checkFiles is false the cursor is opened but never read, so missingFiles stays ","
      // and every media answer is uploaded.
      if (checkFiles && mediaCursor.moveToFirst())
      {
        do
        {
          String prefix;
          switch (mediaCursor.getInt(1))
          {
          case 8:
            prefix = this.imagePrefix;
            break;
          case 9:
            prefix = this.audioPrefix;
            break;
          case 10:
            prefix = this.videoPrefix;
            break;
          case 11:
            prefix = this.imagePrefix;
            break;
          default:
            prefix = "";
            break;
          }
          // Types 8 and 11 both use the image prefix, 9 uses audio and 10 video. The stored value
          // is trimmed before joining, so a gone file a.jpg turns missingFiles into ",a.jpg,".
          if (!new File(prefix + String.valueOf(mediaCursor.getString(2)).trim()).exists())
            missingFiles = missingFiles + mediaCursor.getString(2) + ",";
        }
        while (mediaCursor.moveToNext());
      }
    }
    catch (Exception e)
    {
      // Errors are only logged here; missingFiles keeps whatever names were collected before the
      // failure.
      Timber.e(e);
    }
    finally
    {
      if (mediaCursor != null)
        mediaCursor.close();
    }
    // dao is null only when the AesCipher or SurveyDao constructor threw, and then nothing can be
    // sent.
    if (dao == null)
      return false;

    Cursor surveyCursor = null;
    Cursor answerCursor = null;
    StringBuilder xml = new StringBuilder("");
    StringBuilder sentIds = new StringBuilder("");
    try
    {
      // Columns are read by index: 0 is the local row id used to fetch answers, and 1 to 5, 7 and
      // 10 to 12 fill the Gen block. Columns 6, 8 and 9 are never read.
      surveyCursor = dao.runQuery("Select * from MstEncuestaResuelta as er where er.enviado = 0 " + filter);
      xml.append("<?xml version=\"1.0\" encoding=\"utf-8\"?>");
      xml.append("<Datos>");
      // The device identifier is read once and then encrypted into the Im element of each survey.
      String deviceId = AppComponents.device.getImei(context);
      boolean hasSurveys = false;
      if (surveyCursor.moveToFirst())
      {
        // Upload state is carried over every answer of every survey
        boolean uploadAttempted = false;
        boolean uploaded = false;
        do
        {
          xml.append("<Enc>");
          xml.append("\t<Gen>");
          xml.append(PollUtils.joinObjects(new Object[] { "\t\t<Id>", surveyCursor.getString(1), "</Id>" }));
          xml.append(PollUtils.joinObjects(new Object[] { "\t\t<Us>", surveyCursor.getString(2), "</Us>" }));
          xml.append(PollUtils.joinObjects(new Object[] { "\t\t<Fh>", surveyCursor.getString(3), "</Fh>" }));
          xml.append(PollUtils.joinObjects(new Object[] { "\t\t<Lt>", surveyCursor.getString(4), "</Lt>" }));
          xml.append(PollUtils.joinObjects(new Object[] { "\t\t<Ln>", surveyCursor.getString(5), "</Ln>" }));
          xml.append(PollUtils.joinObjects(new Object[] { "\t\t<Cl>", surveyCursor.getString(7), "</Cl>" }));
          xml.append(PollUtils.joinObjects(new Object[] { "\t\t<Im>", cipher.encrypt(deviceId), "</Im>" }));
          xml.append(PollUtils.joinObjects(new Object[] { "\t\t<Fhi>", surveyCursor.getString(10), "</Fhi>" }));
          xml.append(PollUtils.joinObjects(new Object[] { "\t\t<Lti>", surveyCursor.getString(11), "</Lti>" }));
          xml.append(PollUtils.joinObjects(new Object[] { "\t\t<Lni>", surveyCursor.getString(12), "</Lni>" }));
          xml.append("\t</Gen>");
          // Answer columns are 0 question id, 1 answer id, 2 value, 3 observation (null becomes
          // empty) and 4 question type, which picks the upload route.
          answerCursor = dao.runQuery("Select d.IdPregunta,d.IdRespuesta,d.Valor,IFNULL(d.Observacion,'') as Observacion,p.IdTipoPregunta from DetEncuestaResuelta d inner join PREGUNTAS p on p.IdPregunta=d.IdPregunta Where d.IdEncuestaResuelta = " + surveyCursor.getInt(0));
          // Collects local survey ids such as "3,7,"; the trailing comma is dropped once the
          // server accepts.
          sentIds.append(PollUtils.joinObjects(new Object[] { Integer.valueOf(surveyCursor.getInt(0)), "," }));
          if (answerCursor.moveToFirst())
          {
            do
            {
              xml.append("\t<Preg>");
              xml.append(PollUtils.joinObjects(new Object[] { "\t\t<IP>", answerCursor.getString(0), "</IP>" }));
              xml.append(PollUtils.joinObjects(new Object[] { "\t\t<IR>", answerCursor.getString(1), "</IR>" }));
              // escapeXml11 turns &, <, > and quotes in free-text values into entities, so the
              // answer text keeps the XML document well formed.
              xml.append(PollUtils.joinObjects(new Object[] { "\t\t<Vl>", StringEscapeUtils.escapeXml11(answerCursor.getString(2)), "</Vl>" }));
              xml.append(PollUtils.joinObjects(new Object[] { "\t\t<OB>", StringEscapeUtils.escapeXml11(answerCursor.getString(3)), "</OB>" }));
              xml.append("\t</Preg>");
              // Values recorded as missing by the pre-scan are not uploaded, but the answer itself
              // stays in the XML.
              if (!missingFiles.contains(String.valueOf(answerCursor.getString(2))))
              {
                // A FileManager is built for each answer that passes the check, including
                // non-media answers that fall to the default branch.
                FileManager fileManager = new FileManager(context);
                // Media answers upload their file according to the question type
                switch (answerCursor.getInt(4))
                {
                case 8:
                  // The first argument strips the prefix to get the bare name, and the second
                  // makes sure the path carries it. A value stored as x.jpg or as prefix plus
                  // x.jpg therefore uploads the same file. The third argument picks the per-type
                  // server target from sessionInfo.
                  uploaded = fileManager.uploadFile(answerCursor.getString(2).replace(this.imagePrefix, ""),
                      answerCursor.getString(2).contains(this.imagePrefix) ? answerCursor.getString(2) : this.imagePrefix + answerCursor.getString(2),
                      ((CipherEndpoints) this.sessionInfo).altPath());
                  uploadAttempted = true;
                  break;
                case 9:
                  uploaded = fileManager.uploadFile(answerCursor.getString(2).replace(this.audioPrefix, ""),
                      answerCursor.getString(2).contains(this.audioPrefix) ? answerCursor.getString(2) : this.audioPrefix + answerCursor.getString(2),
                      ((CipherEndpoints) this.sessionInfo).altEndpoint());
                  uploadAttempted = true;
                  break;
                case 10:
                  uploaded = fileManager.uploadFile(answerCursor.getString(2).replace(this.videoPrefix, ""),
                      answerCursor.getString(2).contains(this.videoPrefix) ? answerCursor.getString(2) : this.videoPrefix + answerCursor.getString(2),
                      ((CipherEndpoints) this.sessionInfo).altTarget());
                  uploadAttempted = true;
                  break;
                case 11:
                  // Type 11 uses the image prefix like type 8, but uploads to altAddress instead
                  // of altPath.
                  uploaded = fileManager.uploadFile(answerCursor.getString(2).replace(this.imagePrefix, ""),
                      answerCursor.getString(2).contains(this.imagePrefix) ? answerCursor.getString(2) : this.imagePrefix + answerCursor.getString(2),
                      ((CipherEndpoints) this.sessionInfo).altAddress());
                  uploadAttempted = true;
                  break;
                default:
                  break;
                }
                // A failed upload ends the whole send before the XML is posted, so no survey is
                // marked sent. The finally block closes the open cursors.
                if (!uploaded && uploadAttempted)
                  return false;
              }
            }
            while (answerCursor.moveToNext());
          }
          // Closed and nulled after each survey, so the next survey opens a fresh cursor and the
          // finally block does not close this one again.
          answerCursor.close();
          answerCursor = null;
          xml.append("</Enc>");
        }
        while (surveyCursor.moveToNext());
        hasSurveys = true;
      }
      surveyCursor.close();
      surveyCursor = null;
      xml.append("</Datos>");
      // Having no unsent surveys counts as success, and nothing is posted.
      if (!hasSurveys)
        return true;
      DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
      // Entity references are not expanded while the server's reply is parsed.
      factory.setExpandEntityReferences(false);
      List<BasicNameValuePair> requestParams = new ArrayList<>();
      requestParams.clear();
      // The whole XML document travels as the single form parameter str1.
      requestParams.add(new BasicNameValuePair("str1", xml.toString()));
      DocumentBuilder documentBuilder = factory.newDocumentBuilder();
      InputSource source = new InputSource();
      String url = this.serviceEndpoint + "insertDinamicFormCompleted_1_07_004";
      String response = this.webService.send(url, requestParams, "sendEncuestas", Section.FormulariosDinamicos);
      // The reply is JSON whose result field holds an XML string. That string is parsed, and only
      // the first resp element is checked.
      String result = new JSONObject(response).get("insertDinamicFormCompleted_1_07_004Result").toString();
      source.setCharacterStream(new StringReader(result));
      NodeList responseNodes = documentBuilder.parse(source).getElementsByTagName("resp");
      if (responseNodes.getLength() > 0)
      {
        Element element = (Element) responseNodes.item(0);
        Timber.d(getXmlValue(element, "val"), new Object[0]);
        // Example: a result of <resp><val>1</val></resp> marks surveys sent. Any other val, or no
        // resp element, returns false and leaves them unsent.
        if (getXmlValue(element, "val").equals("1"))
        {
          sentIds.deleteCharAt(sentIds.length() - 1);
          // A non-empty filter means a single survey was sent, so only that id is marked.
          // Otherwise markResponsesSent covers the all-surveys case.
          if (filter.length() > 0)
          {
            dao.markResolvedSent(surveyId);
            return true;
          }
          dao.markResponsesSent();
          return true;
        }
      }
      return false;
    }
    catch (Exception e)
    {
      // Network, JSON and XML errors are logged and reported as failure.
      Timber.e(e);
      return false;
    }
    finally
    {
      if (surveyCursor != null)
        surveyCursor.close();
      if (answerCursor != null)
        answerCursor.close();
    }
  }

  /**
   * Pulls survey definitions changed since the given timestamps and merges them into local tables
   * through dao. Each long is sent as a decimal string, one per catalog: surveys, questions,
   * answer options, links and assignments. Attachments have no timestamp parameter of their own.
   * Returns false on a null response or any exception, which may leave earlier tables already
   * updated.
   */
  public boolean downloadSurveys(long lastSurveyDate, long lastQuestionDate, long lastAnswerDate, long lastDetailDate, long lastAssignmentDate, SurveyDao dao, Context context)
  {
    try
    {
      List<BasicNameValuePair> requestParams = new ArrayList<>();
      // The context is cast to appPedidos, so any other Context throws and the method returns
      // false. The session is refreshed before the credential fields are read.
      refreshSession((appPedidos) context);
      // The three credentials are encrypted; the timestamps that follow are sent as plain numbers.
      requestParams.add(new BasicNameValuePair("t_str00", settings.encrypt(this.userName)));
      requestParams.add(new BasicNameValuePair("t_str01", settings.encrypt(this.userCode)));
      requestParams.add(new BasicNameValuePair("t_str02", settings.encrypt(this.authKey)));
      requestParams.add(new BasicNameValuePair("t_str03", String.valueOf(lastSurveyDate)));
      requestParams.add(new BasicNameValuePair("t_str04", String.valueOf(lastQuestionDate)));
      requestParams.add(new BasicNameValuePair("t_str05", String.valueOf(lastAnswerDate)));
      requestParams.add(new BasicNameValuePair("t_str06", String.valueOf(lastDetailDate)));
      requestParams.add(new BasicNameValuePair("t_str07", String.valueOf(lastAssignmentDate)));
      JSONObject response = callWebService(this.serviceEndpoint, "GL_fnGENCV2", requestParams, "getEncuestas", Section.FormulariosDinamicos);
      if (response == null)
        return false;
      // getJSONArray throws if any of the six arrays is absent, so a reply lacking one writes
      // nothing.
      JSONArray surveys = response.getJSONArray("MstEncuesta");
      JSONArray questions = response.getJSONArray("CatPregunta");
      JSONArray answers = response.getJSONArray("CatRespuesta");
      JSONArray details = response.getJSONArray("DetEncuesta");
      JSONArray assignments = response.getJSONArray("MstAsignacionEncuestaEmpleado");
      JSONArray attachments = response.getJSONArray("DetPreguntaAdjunto");
      for (int i = 0; i < surveys.length(); i++)
      {
        JSONObject item = surveys.getJSONObject(i);
        ReportRecord survey = new ReportRecord();
        survey.id = item.getInt("IdEncuesta");
        survey.title = item.getString("Descripcion");
        survey.description = item.getString("Introduccion");
        survey.level = item.getInt("IdEmpresa");
        survey.date = item.getLong("FechaNum");
        survey.flag = item.getBoolean("Eliminado");
        survey.rank = item.getInt("Activo");
        // An existing survey is always updated, even if marked deleted or inactive. A new one is
        // inserted only when Activo is 1 and Eliminado is false, so an unknown inactive survey is
        // ignored.
        if (dao.hasRecord(item.getInt("IdEncuesta"), "IdEncuesta", "MSTENCUESTA"))
          dao.saveSurvey(survey, "U");
        else if ((survey.rank == 1) && (!survey.flag))
          dao.saveSurvey(survey, "I");
      }
      for (int i = 0; i < questions.length(); i++)
      {
        JSONObject item = questions.getJSONObject(i);
        SurveyStatus question = new SurveyStatus();
        question.position = item.getInt("IdPregunta");
        question.idSurvey = item.getInt("IdEncuesta");
        question.label = item.getString("Descripcion");
        // optInt gives 0 when IdTipoPregunta is missing or null, while every other field in this
        // loop throws when absent.
        question.status = item.optInt("IdTipoPregunta", 0);
        question.count = item.getInt("IdTipoHija");
        question.timestamp = item.getLong("FechaNum");
        question.sent = item.getBoolean("RespuestaRequerida");
        question.synced = item.getBoolean("Observacion");
        question.active = item.getBoolean("Adjunto");
        question.done = item.getBoolean("Eliminado");
        question.priority = item.getInt("Activo");
        // Same rule as surveys: done holds Eliminado and priority holds Activo, and only live,
        // active new questions are inserted.
        if (dao.hasRecord(item.getInt("IdPregunta"), "IdPregunta", "PREGUNTAS"))
          dao.saveQuestion(question, "U");
        else if ((!question.done) && (question.priority == 1))
          dao.saveQuestion(question, "I");
      }
      for (int i = 0; i < answers.length(); i++)
      {
        JSONObject item = answers.getJSONObject(i);
        AnswerRecord answer = new AnswerRecord();
        answer.idAnswer = item.getInt("IdRespuesta");
        answer.idQuestion = item.getInt("IdPregunta");
        answer.value = item.getString("Descripcion");
        answer.timestamp = item.getLong("FechaNum");
        answer.score = item.getInt("Orden");
        answer.selected = item.getBoolean("Eliminado");
        answer.rank = item.getInt("Activo");
        // Here selected holds Eliminado and rank holds Activo; existing options are updated
        // whatever their flags.
        if (dao.hasRecord(item.getInt("IdRespuesta"), "IdRespuesta", "RESPUESTAS"))
          dao.saveAnswerOption(answer, "U");
        else if ((!answer.selected) && (answer.rank == 1))
          dao.saveAnswerOption(answer, "I");
      }
      for (int i = 0; i < details.length(); i++)
      {
        JSONObject item = details.getJSONObject(i);
        QuestionLink link = new QuestionLink();
        link.idSurvey = item.getInt("IdEncuesta");
        link.idQuestion = item.getInt("IdPregunta");
        link.parentQuestionId = item.getInt("IdPreguntaPadre");
        link.dependsAnswerId = item.getInt("IdRespuestaDepende");
        link.answerId = item.getInt("IdRespuesta");
        link.questionOrder = item.getInt("OrdenPregunta");
        link.answerRemoved = item.getBoolean("rEliminado");
        link.questionRemoved = item.getBoolean("pEliminado");
        // Links are keyed by survey, question and answer ids. Each one is written whatever its
        // removed flags say: updated when present, inserted otherwise.
        if (dao.hasResolvedDetail(item.getInt("IdEncuesta"), item.getInt("IdPregunta"), item.getInt("IdRespuesta")))
          dao.saveQuestionLink(link, "U");
        else
          dao.saveQuestionLink(link, "I");
      }
      for (int i = 0; i < assignments.length(); i++)
      {
        JSONObject item = assignments.getJSONObject(i);
        SummaryRecord assignment = new SummaryRecord();
        assignment.idSummary = item.getInt("IdAsignacion");
        assignment.count = item.getInt("IdEncuesta");
        assignment.total = item.getInt("IdTipoUsuario");
        assignment.date = item.getLong("FechaNum");
        assignment.code = item.getInt("Activo");
        // An existing assignment is updated and then, when Activo is 0, deleted. A new one is
        // inserted only when Activo is 1.
        if (dao.hasRecord(item.getInt("IdAsignacion"), "IdAsignacion", "MSTASIGNACIONENCUESTAS"))
        {
          dao.saveAssignment(assignment, "U");
          if (assignment.code == 0)
            dao.saveAssignment(assignment, "D");
        }
        else if (assignment.code == 1)
        {
          dao.saveAssignment(assignment, "I");
        }
      }
      // Built without a Context, unlike the FileManager instances in sendPendingSurveys.
      FileManager fileManager = new FileManager();
      for (int i = 0; i < attachments.length(); i++)
      {
        JSONObject item = attachments.getJSONObject(i);
        VisitRecord attachment = new VisitRecord();
        // File name is the fourth segment of the attachment URL
        String fileName = item.getString("Url").split("/")[3];
        if (!isInsideFolder(this.attachmentPath, fileName))
          continue;
        attachment.idVisit = item.getInt("IdDetPreguntaAdjunto");
        attachment.idAccount = item.getInt("IdPregunta");
        attachment.type = item.getInt("IdTipoAdjunto");
        attachment.subject = fileName;
        attachment.date = item.getLong("FechaInsMod");
        attachment.done = item.getBoolean("Eliminado");
        if (dao.hasRecord(item.getInt("IdDetPreguntaAdjunto"), "IdDetPreguntaAdjunto", "DETPREGUNTAADJUNTO"))
        {
          // The local file of a known attachment is removed first. Then the row is deleted, or it
          // is updated and the file fetched again by type: 1 from altPath, 2 from altEndpoint, 3
          // from altTarget. Other types get no download.
          FileManager.deleteFile(this.attachmentPath, fileName);
          if (attachment.done)
          {
            dao.saveAttachment(attachment, "D");
          }
          else
          {
            dao.saveAttachment(attachment, "U");
            if (attachment.type == 1)
              fileManager.downloadFile(fileName, this.attachmentPath, ((CipherEndpoints) this.sessionInfo).altPath());
            else if (attachment.type == 2)
              fileManager.downloadFile(fileName, this.attachmentPath, ((CipherEndpoints) this.sessionInfo).altEndpoint());
            else if (attachment.type == 3)
              fileManager.downloadFile(fileName, this.attachmentPath, ((CipherEndpoints) this.sessionInfo).altTarget());
          }
        }
        else if (!attachment.done)
        {
          // Unknown attachments marked deleted are ignored. New live ones are inserted and
          // downloaded with the same type mapping.
          dao.saveAttachment(attachment, "I");
          if (attachment.type == 1)
            fileManager.downloadFile(fileName, this.attachmentPath, ((CipherEndpoints) this.sessionInfo).altPath());
          else if (attachment.type == 2)
            fileManager.downloadFile(fileName, this.attachmentPath, ((CipherEndpoints) this.sessionInfo).altEndpoint());
          else if (attachment.type == 3)
            fileManager.downloadFile(fileName, this.attachmentPath, ((CipherEndpoints) this.sessionInfo).altTarget());
        }
      }
      return true;
    }
    catch (Exception e)
    {
      // Exceptions are returned as false without logging.
      return false;
    }
  }

  /**
   * Returns a message with the count of unsent media answers whose files are gone, for example "2
   * archivo(s) borrado(s)" for two. It returns an empty string when none are missing or the query
   * fails. It uses the same query and prefix choice as the pre-scan in sendPendingSurveys, but
   * here the values are not trimmed.
   */
  public String countMissingFiles(Context context, int surveyId)
  {
    String result = "";
    String filter = surveyId > 0 ? " AND er.IdEncuestaResuelta = " + String.valueOf(surveyId) + " " : "";
    SurveyDao dao = new SurveyDao(context);
    Cursor cursor = null;
    int missingCount = 0;
    try
    {
      cursor = dao.runQuery("Select distinct er.IdEncuestaResuelta, p.IdTipoPregunta, der.Valor from MstEncuestaResuelta as er inner join DetEncuestaResuelta as der on er.IdEncuestaResuelta = der.IdEncuestaResuelta inner join PREGUNTAS as p on der.IdPregunta = p.IdPregunta where p.IdTipoPregunta IN (8, 9, 10, 11) " + filter + "and er.enviado = 0 and ifnull(der.Valor,'') <> '' ;");
      if (cursor.moveToFirst())
      {
        String missingNames = "";
        do
        {
          String prefix;
          switch (cursor.getInt(1))
          {
          case 8:
            prefix = this.imagePrefix;
            break;
          case 9:
            prefix = this.audioPrefix;
            break;
          case 10:
            prefix = this.videoPrefix;
            break;
          case 11:
            prefix = this.imagePrefix;
            break;
          default:
            prefix = "";
            break;
          }
          // Only the existence test drives the count; the names gathered below do not appear in
          // the returned text.
          if (!new File(prefix + cursor.getString(2)).exists())
          {
            missingCount++;
            if (PollUtils.isBlank(missingNames))
              missingNames = String.valueOf(cursor.getString(2));
            else
              missingNames = missingNames + ", " + cursor.getString(2);
          }
        }
        while (cursor.moveToNext());
      }
    }
    catch (Exception e)
    {
      Timber.e(e);
    }
    finally
    {
      if (cursor != null)
        cursor.close();
    }
    return missingCount > 0 ? String.valueOf(missingCount) + " archivo(s) borrado(s)" : result;
  }

  /**
   * Resolves both paths canonically, so dot segments and symbolic links are followed, and accepts
   * the name only when its resolved parent is exactly the folder. An IOException during resolution
   * counts as outside.
   */
  private boolean isInsideFolder(String folder, String fileName)
  {
    try
    {
      File base = new File(folder).getCanonicalFile();
      File target = new File(base, fileName).getCanonicalFile();
      return base.equals(target.getParentFile());
    }
    catch (IOException e)
    {
      return false;
    }
  }

  /**
   * Returns the text of the first child of the first tagName element, for example "1" from
   * <val>1</val>. It throws NullPointerException when the tag is absent or empty, which
   * sendPendingSurveys catches and turns into false.
   */
  private String getXmlValue(Element element, String tagName)
  {
    NodeList tagNodes = element.getElementsByTagName(tagName);
    NodeList childNodes = tagNodes.item(0).getChildNodes();
    Node valueNode = childNodes.item(0);
    return valueNode.getNodeValue();
  }
}
