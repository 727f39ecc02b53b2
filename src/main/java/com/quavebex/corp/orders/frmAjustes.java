/*
 * Builds the alerts settings screen inside the master page layout: ten alert types, each with an
 * audio and a vibrate toggle, followed by two action rows. The adapter reads each row's two flags
 * from the settings DAO when it builds the row, and saves both flags again whenever either toggle
 * is tapped, keyed by the row title. "CONFIGURAR WIDGET" opens the widget configuration screen.
 * "LIMPIAR DATOS" asks for confirmation, then wipes orders and app data, records the event and
 * restarts the app from the splash screen.
 */
package com.quavebex.corp.orders;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.cardview.widget.CardView;

import com.quavebex.corp.msc15.master.frmMasterPage;
import com.quavebex.corp.msc15.modulemenu.Section;
import com.quavebex.corp.msc15.actions.ScreenId;
import com.quavebex.corp.msc15.location.LocationEventType;

import corp.msc.pro.R;

import java.util.ArrayList;
import java.util.List;

import logging.core.Logger;

public class frmAjustes extends frmMasterPage {
	
	ListView listaAjustes;
	RelativeLayout agregarLayout;
	
	/**
	 * CLEAR_TASK together with NEW_TASK drops every activity in the task, so the splash starts
	 * with an empty back stack; finish ends this screen too.
	 */
	private void restartApp() {
		Intent mStartActivity = new Intent(this, frmSplash.class);
		
		mStartActivity.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		mStartActivity.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		mStartActivity.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);

		startActivity(mStartActivity);
		finish();
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		
		appPedidos.currentMethod = "frmAjustes.onCreate(Bundle savedInstanceState)"; //FORM && METODO
		
		// contenidoLayout belongs to frmMasterPage and is used only after super.onCreate has run.
		super.onCreate(savedInstanceState);
		
		View child = LayoutInflater.from(getApplicationContext()).inflate(R.layout.frmajustes, null);
		contenidoLayout.addView(child);
		
		listaAjustes = (ListView) findViewById(R.id.lvAjustes);
		agregarLayout = (RelativeLayout) findViewById(R.id.llAgregar);
		
		//OCULTAR BOTON DE AGREGAR RAPIDO
		agregarLayout.setVisibility(View.GONE);
		
		//Unir los valores de la lista
		List<AjusteItem> fillMain = new ArrayList<AjusteItem>();

		// The titles double as preference keys for isSoundEnabled, isVibrateEnabled and
		// saveSettings, and as the cases of the adapter's switch. Renaming one changes both its
		// stored setting and which row branch applies.
		ArrayList<String> itemsTitle = new ArrayList<String>();
		
		//TITLE
		itemsTitle.add("WIFI ON/OFF");					//0
		itemsTitle.add("DATOS MOVILES ON/OFF");		//1
		itemsTitle.add("GPS ON/OFF");					//2
		itemsTitle.add("FECHA/HORA MODIF");			//3
		itemsTitle.add("SEÑAL PERDIDA");				//4
		itemsTitle.add("SEÑAL PERDIDA ICONO");			//5
		itemsTitle.add("HORARIO ON/OFF");				//6
		itemsTitle.add("GEOCERCAS E/S");				//7
		itemsTitle.add("REANUDAR RECORRIDO");			//8
		itemsTitle.add("DETENER RECORRIDO");			//9

		//LLENAR LA LISTA
		for (int i = 0; i < itemsTitle.size(); i++) {
			
			String tituloItem = itemsTitle.get(i).toString();
			boolean opcAudio = ((appPedidos) getApplicationContext()).getSettingsDao().isSoundEnabled(tituloItem);
			boolean opcVibrar = ((appPedidos) getApplicationContext()).getSettingsDao().isVibrateEnabled(tituloItem);
			
			fillMain.add(new AjusteItem(tituloItem, "", opcAudio, opcVibrar));
		}
		
		//AGREGAR ITEM DIRECTO CONFIGURACION
		fillMain.add(new AjusteItem("CONFIGURAR WIDGET", "", false, false));   //Elemento 10
		fillMain.add(new AjusteItem("LIMPIAR DATOS", "", false, false));       //Elemento 11
		
		AjustesAdapter mainAdapter = new AjustesAdapter(this,fillMain);
		listaAjustes.setAdapter(mainAdapter);
		// With items not focusable, taps reach the row's own buttons and cards through their click
		// listeners.
		listaAjustes.setItemsCanFocus(false);
		listaAjustes.setDivider(null);
	}

	//Clase para los elementos de la lista
    public class AjusteItem {

        private String titulo;
        private String subtitulo;
        private boolean vibrarOn;
        private boolean audioOn;

        /**
         * Parameter order is audio then vibrate, the reverse of the field order and of
         * saveSettings' arguments.
         */
        public AjusteItem(String titulo, String subtitulo, boolean audioOn, boolean vibrarOn) {

            this.titulo = titulo;
            this.subtitulo = subtitulo;
            this.vibrarOn = vibrarOn;
            this.audioOn = audioOn;

        }

        public String getSubtitulo() {
            return subtitulo;
        }

        public String getTitulo() {
            return titulo;
        }

		public boolean isAudioOn() {
			return audioOn;
		}

		public boolean isVibrarOn() {
			return vibrarOn;
		}
		
		public void setVibrarOn(boolean vibrarOn){
			this.vibrarOn = vibrarOn;
		}
		
		public void setAudioOn(boolean audioOn){
			this.audioOn = audioOn;
		}
    }

    //Clase para enlazar los elementos con la lista
    public class AjustesAdapter extends ArrayAdapter<AjusteItem> {

        /**
         * The same list is handed to the superclass. Toggles change its entries in place, so a
         * redrawn row shows the latest state without reading the DAO again.
         */
        private List<AjusteItem> items;
        private LayoutInflater inflater;

        public AjustesAdapter(Context context, List<AjusteItem> items) {
            super(context, 0, items);
            inflater = LayoutInflater.from(context);
            this.items = items;
        }

        @Override
        public View getView(final int position, View view, ViewGroup parent) {
                // A new row is inflated on every call and the recycled view is ignored. Each row
                // therefore starts with untinted icons and no listeners, which is why only the off
                // state needs a tint below.
                view = inflater.inflate(R.layout.ajustes_list, null);
    			TextView titleView = (TextView) view.findViewById(R.id.textViewTitle);
    			TextView subtitleView = (TextView) view.findViewById(R.id.TextView02);
    			LinearLayout btnVibrar = (LinearLayout) view.findViewById(R.id.btnVibrar);
    			LinearLayout btnAudio = (LinearLayout) view.findViewById(R.id.btnAudio);
    			
    			final ImageView vibrar = (ImageView) view.findViewById(R.id.imgVibrar);
    			final ImageView audio = (ImageView) view.findViewById(R.id.imgAudio);
                
    			titleView.setText(items.get(position).getTitulo());
    			subtitleView.setText(items.get(position).getSubtitulo());

    			// Off states get the fixed tint color; on states keep the layout's untinted icon.
    			if(!items.get(position).isAudioOn()){
    				audio.setColorFilter(AppComponents.dialogs.parseColorSafe("#AFB2BC"));
    			}
    			
    			if(!items.get(position).isVibrarOn()){
    				vibrar.setColorFilter(AppComponents.dialogs.parseColorSafe("#AFB2BC"));
    			}
    			
    			//OCULTAR ICONOS ELEMENTOS 
    			switch (items.get(position).getTitulo()) {
				// The icon row keeps only its vibrate toggle.
				case "SEÑAL PERDIDA ICONO":
					btnAudio.setVisibility(View.INVISIBLE);
					break;
				case "CONFIGURAR WIDGET":
					btnAudio.setVisibility(View.INVISIBLE);
					btnVibrar.setVisibility(View.INVISIBLE);
					
					CardView configWidget = (CardView) view.findViewById(R.id.itemsConfig);
					
					configWidget.setOnClickListener(new View.OnClickListener() {
						
						@Override
						public void onClick(View v) {
							
							// The module name, section code and screen code travel as extras to
							// frmWidgetConfig.
							Intent wConfig = new Intent(frmAjustes.this, frmWidgetConfig.class);
							
							wConfig.putExtra("nombreModulo", "Configuración de widget");
							wConfig.putExtra("idModulo", Section.Configuracion.getCode());
							wConfig.putExtra("subModulo", ScreenId.FrmWidgetConfig.getCode());
							
							startActivity(wConfig);
						}
					});
					break;
				case "LIMPIAR DATOS":
					btnAudio.setVisibility(View.INVISIBLE);
					btnVibrar.setVisibility(View.INVISIBLE);
					
					CardView limpiarItem = (CardView) view.findViewById(R.id.itemsConfig);
					
					limpiarItem.setOnClickListener(new View.OnClickListener() {
						
						@Override
						public void onClick(View v) {

							// Runs only when the confirmation's accept button is pressed; null is
							// passed as the other listener.
							View.OnClickListener limpiar = new View.OnClickListener() {

								@Override
								public void onClick(View v) {

									//LIMPIAR LAS ORDENES
									appPedidos app = (appPedidos) getApplicationContext();
									// Orders are cleared first, then app data, then the event is
									// recorded, so a failure in recording does not stop the wipe.
									app.getOrderDatabase().clear();
									
									//LIMPIAR LOS DATOS DE LA APP
									AppComponents.dialogs.clearAppData(getApplicationContext());
									
									//Registrar el evento de limpieza de datos
									try {
										appPedidos app2 = (appPedidos) getApplicationContext();										
										app2.getCoordinateStore().insertEvent(0, 
												LocationEventType.BorrarDatosApp,
												AppComponents.device.getImei(getApplicationContext()), 
												0, 
												1, 
												100, 
												AppComponents.dates.getLocalDateTime(),
												"");
										
									} catch (Exception e) {
										// A failed event insert is only logged, so the message and
										// the restart still happen.
										Logger.logException(e);
									}
									
									// The message is shown and the restart follows at once, which
									// finishes this activity.
									AppComponents.dialogs.showMsgbox("Los datos han sido limpiados", frmAjustes.this);
									
									//REINICAR LA APP
									restartApp();
								}
							};

							AppComponents.dialogs.showConfirmDialogResIds("Limpiar Datos",
									"Al limpiar los datos de la app, se reiniciará la configuración de RutaVentas. Favor tener precaución con esta acción ya que no podrá recuperar la información a borrar. ¿Desea limpiar los datos?",
									frmAjustes.this, getLayoutInflater(), limpiar, null, R.string.aceptar_limpiar_datos,
									R.string.label_ahoraNo, R.color.color_action_delete, R.color.color_action_cancel);
						}
					});
					break;
				}

			btnAudio.setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View v) {
					// Flips the in-memory flag and the icon tint together, then saves both flags;
					// saveSettings takes vibrate before audio.
					if(items.get(position).isAudioOn()){
						audio.setColorFilter(AppComponents.dialogs.parseColorSafe("#AFB2BC"));
						items.get(position).setAudioOn(false);
					}else{
						audio.clearColorFilter();
						items.get(position).setAudioOn(true);
					}
					
					//Guardar Preferencia
					((appPedidos) getApplicationContext()).getSettingsDao().saveSettings(
							items.get(position).getTitulo(), 
							items.get(position).isVibrarOn() ? 1 : 0, 
							items.get(position).isAudioOn() ? 1 : 0);
				}
			});
				
			btnVibrar.setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View v) {
					// Same flow as the audio toggle; both flags are written again, so the stored
					// row always matches the item.
					if(items.get(position).isVibrarOn()){
						vibrar.setColorFilter(AppComponents.dialogs.parseColorSafe("#AFB2BC"));
						items.get(position).setVibrarOn(false);
					}else{
						vibrar.clearColorFilter();
						items.get(position).setVibrarOn(true);
					}
					
					//Guardar Preferencia
					((appPedidos) getApplicationContext()).getSettingsDao().saveSettings(
							items.get(position).getTitulo(), 
							items.get(position).isVibrarOn() ? 1 : 0, 
							items.get(position).isAudioOn() ? 1 : 0);
				}
			});
			
            return view;
        }
    }
}
