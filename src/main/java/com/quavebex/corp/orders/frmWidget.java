/*
 * A home-screen widget provider that shows a greeting and up to five module shortcuts. onUpdate,
 * and onReceive when a widget id is present, rebuild each widget through updateWidget.
 * updateWidget reloads session data from the current user, applies the WidgetMenu theme and binds
 * every tile to a broadcast made by buildModuleIntent. A tap returns to onReceive as an OPEN
 * action. When the app is activated and logged in, openModule runs; it either starts AlertSendTask
 * or broadcasts to bcrNotificacion. Otherwise an account-status message is shown. app and
 * sessionData are static so they outlive one provider instance.
 */
package com.quavebex.corp.orders;

import android.annotation.SuppressLint;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RemoteViews;

import androidx.core.content.ContextCompat;

import com.quavebex.corp.msc15.location.escuchadores.bcrNotificacion;
import com.quavebex.corp.msc15.modulemenu.MenuPosition;
import com.quavebex.corp.msc15.modulemenu.Module;
import com.quavebex.corp.msc15.modulemenu.Section;
import com.quavebex.util.LogWriter;

import app.records.ContactRecord;
import app.records.RouteRecord;

import corp.msc.pro.R;

import logging.core.Logger;

import java.util.List;

public class frmWidget extends AppWidgetProvider {
	
	 /**
	  * Set lazily from the application context at each entry point that needs it.
	  */
	 static appPedidos app;
    /**
     * Rebuilt on every loadSessionData call; it stays empty when there is no current user.
     */
    static Bundle sessionData;
	
	 @Override
	    public void onReceive(Context context, Intent intent) {
	        // super runs first so the standard widget broadcasts still reach onUpdate and the
	        // other callbacks. Intents without an action stop here.
	        super.onReceive(context, intent);
	        if(intent == null || intent.getAction()==null)return;
	        try {
	        	if(app==null)app = (appPedidos)context.getApplicationContext();
	        	AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(app.getApplicationContext());

	            // Get the widget ID from the Intent that
		        // launched the BroadcastReceiver
		        int id;

	            // buildModuleIntent never adds this extra, so tile taps carry INVALID_APPWIDGET_ID
	            // and skip the redraw at the end.
	            id = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
	                
	            if(app.isActivated() && app.isLoggedIn()){
	            
	            	String nombreModulo = intent.getStringExtra("nombreModulo");
		            int idModulo = intent.getIntExtra("idModulo", 0);
		            final String action = intent.getAction();

		            // All six actions lead to openModule. The app tile sends module 0, so
		            // joinAction is false for it and true for any nonzero module id. Actions not
		            // listed do nothing.
		            switch (action) {
		                case "com.quavebex.corp.msc15.OPENAPP":
		                case "com.quavebex.corp.msc15.OPENMODULO1":
		                case "com.quavebex.corp.msc15.OPENMODULO2":
		                case "com.quavebex.corp.msc15.OPENMODULO3":
		                case "com.quavebex.corp.msc15.OPENMODULO4":
		                case "com.quavebex.corp.msc15.OPENMODULO5":
		                    openModule(context, idModulo, nombreModulo, idModulo==0?false:true);
		            }
	                
	           }else if(intent.getAction().startsWith("com.quavebex.corp.msc15.OPEN")){
	        	   LayoutInflater inflater = LayoutInflater.from(context);
	        	   AppComponents.dialogs.showMsgboxInflater(AppComponents.dialogs.getAccountStatusMessage(context),context,inflater);
	           }
	            
	           if (id != AppWidgetManager.INVALID_APPWIDGET_ID) {updateWidget(context, appWidgetManager, id);}

	        } catch (Exception ex) {
                Logger.log(ex);
            }
	 }
	 
	@Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
		// Each widget id is redrawn on its own with the same content.
		final int N = appWidgetIds.length;
        
        app = (appPedidos)context.getApplicationContext();
		
        for (int i=0; i<N; i++) {
            int appWidgetId = appWidgetIds[i];
            updateWidget(context, appWidgetManager, appWidgetId);
        }
    }
	
	private void loadSessionData(final Context context){
		if(app==null){app = (appPedidos)context.getApplicationContext();}
		// The user's type selects its RouteRecord from the parameter store. Both the user and the
		// route are then set again on the application before their fields are copied into the
		// bundle.
		ContactRecord obj = app.getCurrentUser();
		sessionData = new Bundle();
            if(obj!=null) {
                RouteRecord objrider = app.getParameterStore().getParams(obj.getType());
                app.setCurrentUser(obj);
                app.setCurrentRoute(objrider);
                String mensaje = objrider.getNotes();
				sessionData.putInt("idu", obj.getId());
				sessionData.putInt("ide", obj.getType());
				sessionData.putString("user", obj.getName());
				sessionData.putString("pass", obj.getPhone());
				sessionData.putString("nomc", obj.getEmail());
				sessionData.putString("mnd", mensaje);
				sessionData.putInt("ida", obj.getState());
				sessionData.putInt("idp", obj.getPriority());
			}
	}
	
	private void updateWidget(Context context, AppWidgetManager appWidgetManager, int appWidgetId) {
		try{
			if(app==null){app = (appPedidos)context.getApplicationContext();}
			loadSessionData(context);
			RemoteViews remoteViews = new RemoteViews(app.getApplicationContext().getPackageName(), R.layout.widget_layout);
			remoteViews.setTextViewText(R.id.nameUser, "\u00a1Hola! " + sessionData.getString("nomc"));
			
			// Every PendingIntent shares appWidgetId as its request code. They stay distinct
			// because the intent actions differ. FLAG_UPDATE_CURRENT swaps in fresh extras on each
			// rebuild.
			PendingIntent pendingIntentApp = PendingIntent.getBroadcast(context, appWidgetId, buildModuleIntent(context, "com.quavebex.corp.msc15.OPENAPP", 0, ""),PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
	        remoteViews.setOnClickPendingIntent(R.id.flPrincipal, pendingIntentApp);
	        
	        // Modules are configured for the widget menu position of this app's package.
	        List<Module> lstModulos = app.getOrderDatabase().getModules(null, MenuPosition.WidgetMenu, app.getPackageId());
	        MenuPosition.MenuTheme objtema = app.getOrderDatabase().getTheme(MenuPosition.WidgetMenu);
	        if(objtema != null){
	        	remoteViews.setInt(R.id.menuWidget, "setBackgroundColor", AppComponents.dialogs.parseColorSafe(objtema.getPrimaryColor()));
				remoteViews.setInt(R.id.containerName, "setBackgroundColor", AppComponents.dialogs.parseColorSafe(objtema.getBackgroundImage()));
				remoteViews.setInt(R.id.nameUser, "setTextColor", AppComponents.dialogs.parseColorSafe(objtema.getCountColor()));
				// A padding value of 1 shows idContWidget; any other value hides it.
				if(objtema.getPadding() == 1) {
					remoteViews.setViewVisibility(R.id.idContWidget, View.VISIBLE);
				} else {
					remoteViews.setViewVisibility(R.id.idContWidget, View.GONE);
				}
	        }
	        // Five tile slots. A slot left at module id 0 is hidden below.
	        int [] Module = {0,0,0,0,0};
	        String [] nombreModulo = {"","","","",""};
	        
	        if(lstModulos != null){ 
	        	int tamano;
	        	// Only the first five modules are used. With 7 modules, slots 0-4 are filled. With
	        	// 3 modules, slots 3 and 4 stay 0 and are hidden.
	        	if (lstModulos.size()<=5) {
                    tamano = lstModulos.size();
                } else {
                    tamano = 5;
                }
	        	for(int j = 0; j < tamano; j++){
	        		// A failure in one slot is logged and the loop moves on. If it throws before
	        		// the ids are stored, that slot keeps 0 and its tile is hidden.
	        		try{
	        			// Views are found by name (view0..view4, imagen0.., imagenSombra0..), and
	        			// the drawable by "grid" plus the lowercased icon. getIdentifier returns 0
	        			// when no match exists, and tintBitmap then uses gridhome.
	        			int idView = context.getResources().getIdentifier("view" + (j), "id", context.getPackageName());
	      				int idImagen = context.getResources().getIdentifier("imagen" + (j), "id", context.getPackageName());
	      				int idImagenSombra = context.getResources().getIdentifier("imagenSombra" + (j), "id", context.getPackageName());
	      				int idDrawable = context.getResources().getIdentifier("grid" + lstModulos.get(j).getIcon().toLowerCase(), "drawable", context.getPackageName());
	      				if(objtema!=null){
	      					// The accent background is applied only when an accent color is set.
	      					if(!objtema.getAccentColor().equals(""))remoteViews.setInt(idView, "setBackgroundColor", AppComponents.dialogs.parseColorSafe(objtema.getAccentColor()));
	      					
      		                	// The same icon is tinted twice: once with the icon color for the
      		                	// image, and once with the star color for its shadow copy.
      		                	remoteViews.setBitmap(idImagen, "setImageBitmap", tintBitmap(context, idDrawable, AppComponents.dialogs.parseColorSafe(objtema.getIconColor())));
      		                	remoteViews.setBitmap(idImagenSombra, "setImageBitmap", tintBitmap(context, idDrawable, AppComponents.dialogs.parseColorSafe(objtema.getStarColor())));
      		               
	      				}
	      				Module[j] = lstModulos.get(j).getModuleId();
	      				nombreModulo[j] = lstModulos.get(j).getName();
        				
	        		}catch(Exception e){Logger.log(e);}
	        	}
	        }
	        // Each tile carries its module id and name as extras; the view is visible only for a
	        // nonzero id.
	        PendingIntent pendingIntentModulo1 = PendingIntent.getBroadcast(context, appWidgetId, buildModuleIntent(context, "com.quavebex.corp.msc15.OPENMODULO1", Module[0], nombreModulo[0]),PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);				
			if(Module[0]!=0)remoteViews.setViewVisibility(R.id.view0, View.VISIBLE);else remoteViews.setViewVisibility(R.id.view0, View.GONE);
			PendingIntent pendingIntentModulo2 = PendingIntent.getBroadcast(context, appWidgetId, buildModuleIntent(context, "com.quavebex.corp.msc15.OPENMODULO2", Module[1], nombreModulo[1]),PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
			if(Module[1]!=0)remoteViews.setViewVisibility(R.id.view1, View.VISIBLE);else remoteViews.setViewVisibility(R.id.view1, View.GONE);
			PendingIntent pendingIntentModulo3 = PendingIntent.getBroadcast(context, appWidgetId, buildModuleIntent(context, "com.quavebex.corp.msc15.OPENMODULO3", Module[2], nombreModulo[2]),PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
			if(Module[2]!=0)remoteViews.setViewVisibility(R.id.view2, View.VISIBLE);else remoteViews.setViewVisibility(R.id.view2, View.GONE);
			PendingIntent pendingIntentModulo4 = PendingIntent.getBroadcast(context, appWidgetId, buildModuleIntent(context, "com.quavebex.corp.msc15.OPENMODULO4", Module[3], nombreModulo[3]),PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);			
			if(Module[3]!=0)	remoteViews.setViewVisibility(R.id.view3, View.VISIBLE);else remoteViews.setViewVisibility(R.id.view3, View.GONE);
			PendingIntent pendingIntentModulo5 = PendingIntent.getBroadcast(context, appWidgetId, buildModuleIntent(context, "com.quavebex.corp.msc15.OPENMODULO5", Module[4], nombreModulo[4]),PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);			
			if(Module[4]!=0)	remoteViews.setViewVisibility(R.id.view4, View.VISIBLE);else remoteViews.setViewVisibility(R.id.view4, View.GONE);
			

			remoteViews.setOnClickPendingIntent(R.id.view0, pendingIntentModulo1);
			remoteViews.setOnClickPendingIntent(R.id.view1, pendingIntentModulo2);
			remoteViews.setOnClickPendingIntent(R.id.view2, pendingIntentModulo3);
			remoteViews.setOnClickPendingIntent(R.id.view3, pendingIntentModulo4);
			remoteViews.setOnClickPendingIntent(R.id.view4, pendingIntentModulo5);

			// Pushes the fully built views for this widget id in a single update.
			appWidgetManager.updateAppWidget(appWidgetId, remoteViews);
               
		}catch(Exception e){Logger.log(e);}
        
    }
	/**
	 * setPackage limits delivery to this app. onReceive reads back the idModulo and nombreModulo
	 * extras.
	 */
	public static Intent buildModuleIntent(Context context, final String intentAction, final int modulo, final String moduleName) {
        final Intent intent = new Intent();
        intent.setAction(intentAction);
        intent.setPackage(context.getPackageName());
        intent.putExtra("idModulo", modulo);
        intent.putExtra("nombreModulo", moduleName);
        return intent;
    }

	/**
	 * Envía una alerta al marcar el widget
	 */
	@SuppressLint("NewApi")
	private class AlertSendTask extends AsyncTask<Void, Void, Integer> {
		/**
		 * Result flag read by onPostExecute. When it is already true, doInBackground skips the
		 * send, and it is cleared after a success message.
		 */
		boolean enviado=false;
		Context context;
		
		 AlertSendTask(Context context) {
			this.context = context;
		}

		@Override
		protected Integer doInBackground(Void... params) {
        	appPedidos.currentMethod="frmWidget.enviaAlerta.doInBackground(Void... params)";
        	if(!enviado) {
		        try{
                    enviado = app.getLocationDao().sendLocationUpdate(context);
		        }catch(Exception e){
		        	LogWriter errorReporter = AppComponents.errorReporter;
		        	errorReporter.reset();
		        	e.getMessage();
		        	enviado = false;
		        }
        		
        	}
			return 1;
		}
		@Override
		protected void onPostExecute(Integer i) {
        	appPedidos.currentMethod="frmWidget.enviaAlerta.onPostExecute(Integer i)";        	
        	String mensaje;
        	if(enviado){
        		mensaje = context.getString(R.string.alertaEnviada);
        		enviado = false;
        	}else{
        		mensaje = context.getString(R.string.alertaEnviadaError);
        	}        	
        	mensaje=mensaje.replace(context.getString(R.string.etMdAlertas),AppComponents.dialogs.getModuleName(context.getApplicationContext(),Section.Alertas));
        	showPopup(context.getApplicationContext(), mensaje, 1500);
		}		
	}

    /**
     * Shows the message in the popup_widget activity for the given number of milliseconds.
     * FLAG_ACTIVITY_NEW_TASK is needed because the context here is not an Activity.
     */
    private void showPopup(final Context context, String mensaje, long time){
    	Intent toastIntent = new Intent(context, popup_widget.class);
        toastIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        toastIntent.putExtra("mensaje", mensaje);
        toastIntent.putExtra("time",time);
        context.startActivity(toastIntent); 
    }


    public void openModule(Context context, final int moduleCode, final String moduleName, final boolean joinAction) {
    	Object [] notifica        = AppComponents.dialogs.resolveUpdatePackage(context);
    	// When the first element of resolveUpdatePackage is true, nothing opens and a blocking
    	// message is shown for 4000 ms.
    	if((Boolean) notifica[0]) {
        	showPopup(context, "No se puede realizar esta acción ya que tiene más de una app de FieldDesk instalada", 4000);
        } else {
        	Section section = Section.fromCode(moduleCode);
        	// Estas secciones no se abren desde el widget
        	boolean abrir = true;
        	// The check uses enum ordinals, so it depends on the declaration order of Section.
        	// Ordinals 11, 13, 14 and 19 never open from the widget.
        	switch (section.ordinal()) {			
        		case 11:
        		case 19:
        		case 13:
        		case 14:
        			abrir = false;
					break;
        		default:
        			break;
        	}
        	if(abrir) {
        	
        		// Alertas sends asynchronously. Every other section is an explicit broadcast to
        		// bcrNotificacion, and the module extras are added only when joinAction is true,
        		// so the app tile sends a bare intent.
        		if (section == Section.Alertas) {
            		new AlertSendTask(context).execute();
            	} else {           		

                	Intent intent = new Intent(context.getApplicationContext(), bcrNotificacion.class);
            		if(joinAction) {
            		    intent.putExtra("modulo", moduleCode);
            		    intent.putExtra("nombreModulo", moduleName);
            	    }
                    context.sendBroadcast(intent);
            	}
        	}      	
        }
    }
    
    private static Bitmap tintBitmap(Context context, int DrawableRes, int color){
    	//Si no hay imagen se deja el icono home
    	if(DrawableRes == 0){DrawableRes = R.drawable.gridhome;}
    	// The icon is drawn as a Drawable (decodeResource gives null for vector or shape art) into
    	// a new mutable bitmap of its size.
    	Drawable src = ContextCompat.getDrawable(context, DrawableRes);
    	// Drawables with no intrinsic size report -1, and createBitmap rejects dimensions that are
    	// not positive, hence the minimum of 1.
    	Bitmap dest = Bitmap.createBitmap(Math.max(src.getIntrinsicWidth(), 1), Math.max(src.getIntrinsicHeight(), 1), Bitmap.Config.ARGB_8888);
    	// SRC_IN keeps the icon's alpha shape and replaces its color with the given one.
    	src.setColorFilter(new PorterDuffColorFilter(color, PorterDuff.Mode.SRC_IN));
    	Canvas c = new Canvas(dest);
    	// The bounds match the bitmap, so the drawing fills it completely.
    	src.setBounds(0, 0, dest.getWidth(), dest.getHeight());
    	src.draw(c);
    	return dest;
    }
}
