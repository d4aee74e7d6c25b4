/*
 * Binds ActiveSession entries to rows that show a device description and a last-activity time,
 * animating each row the first time its position is reached.
 */
package bz.itp.PasPay.adapter2;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import bz.itp.PasPay.classes.ActiveSession;
import bz.itp.PasPay.classes.ViewAnimations;
import bz.itp.PasPay.ui.session.SessionActivity;
import bz.itp.PasPay_ITP.R;

import java.util.List;

public class SessionAdapter extends RecyclerView.Adapter<SessionAdapter.SessionViewHolder> {
    List<ActiveSession> sessions;
    /**
     * Highest position animated so far; it starts at -1 so that row 0 animates.
     */
    private int lastAnimatedPosition = -1;
    private boolean animationsEnabled = true;

    public SessionAdapter(List<ActiveSession> sessions, SessionActivity activity) {
        this.sessions = sessions;
    }

    private void animateItem(View view, int position) {
        // Only positions beyond the mark animate; e.g. with the mark at 4, binding row 2 is
        // skipped, and row 5 animates and becomes the new mark.
        if (position > lastAnimatedPosition) {
            // When animationsEnabled is false, -1 is passed in place of the position.
            ViewAnimations.animateEntrance(view, animationsEnabled ? position : -1, 0);
            lastAnimatedPosition = position;
        }
    }

    @Override
    public int getItemCount() {
        return sessions.size();
    }

    @Override
    public void onBindViewHolder(SessionViewHolder holder, int position) {
        // Device name, platform and version are joined into one line, e.g. "A", "B" and "2" give
        // "A - B - Version: 2".
        String model = sessions.get(position).getDeviceName() + " - " + sessions.get(position).getPlatform() + " - " + "Version: " + sessions.get(position).getVersion();

        holder.modelText.setText(model);
        // The last time is shown exactly as the session object returns it.
        holder.lastTimeText.setText(sessions.get(position).getLastTime());
        animateItem(holder.itemView, position);
    }

    @Override
    public SessionViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.list_items_sessions, parent, false);

        return new SessionViewHolder(view);
    }

    public class SessionViewHolder extends RecyclerView.ViewHolder {
        TextView modelText, lastTimeText;

        public SessionViewHolder(View itemView) {
            super(itemView);

            modelText = itemView.findViewById(R.id.model);
            lastTimeText = itemView.findViewById(R.id.lastTime);
        }
    }
}
