/*
 * Drives one expandable route history card, which also carries a separator view. The constructor
 * caches views, stores the first drawn card height as collapsedHeight through a one-shot pre-draw
 * listener, and sends taps on the row, stop and cancel buttons to onClick. There the stop button
 * finishes the route with argument 0 and pops the back stack. Every tap then collapses the
 * previously selected card and toggles this one between collapsedHeight and the expanded
 * dimension, with the selected fields tracking which card is open.
 */
package com.quavebex.corp.msc15.master.holders;

import android.animation.ValueAnimator;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import com.quavebex.corp.msc15.checkInOut.CheckInOutManager;

import corp.msc.pro.R;

public class HistoryRouteHolder implements View.OnClickListener {
    private Context context;
    public RelativeLayout itemLayout;
    public RelativeLayout stopLayout;
    public CardView card;
    public TextView description;
    public RelativeLayout separatorLayout;
    public TextView address;
    public TextView hour;
    public TextView distance;
    public ImageView clockIcon;
    public TextView title;
    public TextView consecutiveAddress;
    public TextView addressDetail;
    public TextView hourDetail;
    public TextView stopHour;
    public TextView distanceDetail;
    public Button startButton;
    public Button stopButton;
    public Button cancelButton;
    public RelativeLayout buttonsArea;
    public RelativeLayout dateArea;
    public RelativeLayout iconArea;
    public TextView startDate;
    public TextView endDate;

    /**
     * Pixel height from a dimension resource, truncated by the int cast; an open card animates to
     * it.
     */
    private final int expandedHeight;
    /**
     * Zero until the first pre-draw pass stores the card's laid-out height.
     */
    private int collapsedHeight;

    /**
     * Tracks whether this holder's card is open; reset to null on a second tap of the same card.
     */
    private CardView selectedCard;
    private RelativeLayout selectedDetail;
    private RelativeLayout selectedStop;

    public HistoryRouteHolder(View view, Context context) {
        this.context = context;
        this.itemLayout = (RelativeLayout) view.findViewById(R.id.HR_contItemLista);
        this.stopLayout = (RelativeLayout) view.findViewById(R.id.HR_contHistRecDetener);

        this.card = (CardView) view.findViewById(R.id.card_view);
        this.description = (TextView) view.findViewById(R.id.HR_tvDescription);
        this.separatorLayout = (RelativeLayout) view.findViewById(R.id.HR_rlSeparador);
        this.address = (TextView) view.findViewById(R.id.HR_tvDireccion);
        this.hour = (TextView) view.findViewById(R.id.HR_tvHora);
        this.distance = (TextView) view.findViewById(R.id.HR_tvDistancia);
        this.clockIcon = (ImageView) view.findViewById(R.id.HR_imagenReloj);

        this.title = (TextView) view.findViewById(R.id.tvTitulo);
        this.consecutiveAddress = (TextView) view.findViewById(R.id.tvConsecutivoDir);
        this.addressDetail = (TextView) view.findViewById(R.id.tvDireccion);
        this.hourDetail = (TextView) view.findViewById(R.id.tvHora);
        this.stopHour = (TextView) view.findViewById(R.id.tvHoraDetener);
        this.distanceDetail = (TextView) view.findViewById(R.id.tvDistancia);
        this.cancelButton = (Button) view.findViewById(R.id.btnCancelar);
        this.startButton = (Button) view.findViewById(R.id.btnIniciar);
        this.stopButton = (Button) view.findViewById(R.id.btnDetener);

        this.buttonsArea = (RelativeLayout) view.findViewById(R.id.rlAreaBotones);
        this.dateArea = (RelativeLayout) view.findViewById(R.id.rlAreaFecha);
        this.iconArea = (RelativeLayout) view.findViewById(R.id.HR_contIcono);
        this.startDate = (TextView) view.findViewById(R.id.tvfechaIni);
        this.endDate = (TextView) view.findViewById(R.id.tvfechaFin);

        this.expandedHeight = (int) context.getResources().getDimension(R.dimen.cards_height_grande_historial_recorrido);

        // The listener unregisters itself before measuring, so later layout passes cannot
        // overwrite collapsedHeight.
        card.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
            @Override
            public boolean onPreDraw() {
                card.getViewTreeObserver().removeOnPreDrawListener(this);
                collapsedHeight = card.getHeight();

                ViewGroup.LayoutParams layoutParams = card.getLayoutParams();
                // Fixing this height in the params lets the animators resize the card through
                // layoutParams.height.
                layoutParams.height = collapsedHeight;
                card.setLayoutParams(layoutParams);

                return true;
            }
        });

        view.setOnClickListener(this);
        stopButton.setOnClickListener(this);
        cancelButton.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // Cancel taps match no id check and go straight to the toggle below; a stop tap also
        // reaches the toggle after the back stack is popped.
        if (v.getId() == stopButton.getId()) {
            CheckInOutManager manager = new CheckInOutManager(context);
            manager.finishRoute(0);
            // The cast requires the holder to be built with a FragmentActivity context.
            FragmentActivity faActivity = (FragmentActivity) context;
            FragmentManager fm = faActivity.getSupportFragmentManager();
            fm.popBackStack();
        }

        // Collapses the open card before deciding this card's new state.
        if (selectedCard != null)
            collapseCard(selectedCard, selectedDetail, selectedStop);

        //Calculate the expanded height
        int finalHeight = expandedHeight;

        final CardView card = this.card;
        final RelativeLayout itemLayout = this.itemLayout;
        final RelativeLayout stopLayout = this.stopLayout;

        // If the CardView is collapsed, expand it;
        // otherwise set its height back to its collapsed height.
        if (card.getHeight() == collapsedHeight) {
            ValueAnimator valueAnimator = ValueAnimator.ofInt(card.getMeasuredHeightAndState(), finalHeight);
            // CollapseAnimationListener is attached here for the expansion; on each frame it sets
            // the height and swaps the item layout for the stop layout.
            valueAnimator.addUpdateListener(new CollapseAnimationListener(this, card, itemLayout, stopLayout));
            valueAnimator.start();
        } else
            collapseCard(card, selectedDetail, selectedStop);

        // Example: the first tap selects and expands the card, a second tap collapses it and
        // clears selectedCard, and a third selects it again.
        if (selectedCard != card) {
            selectedCard = card;
            selectedDetail = itemLayout;
            selectedStop = stopLayout;
        } else {
            selectedCard = null;
        }
    }

    /**
     * Brings the height back to collapsedHeight, showing the item layout and hiding the stop
     * layout on each frame.
     */
    private void collapseCard(final CardView card, final RelativeLayout itemLayout, final RelativeLayout stopLayout) {
        ValueAnimator valueAnimator = ValueAnimator.ofInt(card.getMeasuredHeightAndState(), collapsedHeight);
        valueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator valueAnimator) {
                int height = (int) valueAnimator.getAnimatedValue();
                ViewGroup.LayoutParams params = card.getLayoutParams();
                params.height = height;
                card.setLayoutParams(params);
                itemLayout.setVisibility(View.VISIBLE);
                stopLayout.setVisibility(View.GONE);

            }
        });
        valueAnimator.start();
    }
}
