/*
 * Binds Point entries to rows that show a title, a date-time and a point value, animating each row
 * the first time its position is reached.
 */
package bz.itp.PasPay.adapter2;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import bz.itp.PasPay.PointActivity;
import bz.itp.PasPay.classes.Point;
import bz.itp.PasPay.classes.ViewAnimations;
import bz.itp.PasPay_ITP.R;

import com.mikhaellopez.circularimageview.CircularImageView;

import java.util.List;

public class PointAdapter extends RecyclerView.Adapter<PointAdapter.PointViewHolder> {
    List<Point> points;
    /**
     * Highest position already animated; positions at or below it are bound again without
     * animation.
     */
    private int lastAnimatedPosition = -1;
    private boolean animationsEnabled = true;

    public PointAdapter(List<Point> points, PointActivity activity) {
        this.points = points;
    }

    private void animateItem(View view, int position) {
        // Only positions beyond lastAnimatedPosition animate; the position goes to
        // animateEntrance, or -1 when animationsEnabled is false.
        if (position > lastAnimatedPosition) {
            ViewAnimations.animateEntrance(view, animationsEnabled ? position : -1, 0);
            lastAnimatedPosition = position;
        }
    }

    @Override
    public int getItemCount() {
        return points.size();
    }

    @Override
    public void onBindViewHolder(PointViewHolder holder, int position) {
        Point item = points.get(position);

        holder.headerText.setText(item.getTitle());
        holder.dateText.setText(item.getDateTime());

        // getPoint must parse as an integer; a positive value gets a trailing "+", e.g. "15" shows
        // as "15+", while "0" or "-3" are shown unchanged.
        if (Integer.valueOf(item.getPoint()) > 0)
            holder.pointText.setText(item.getPoint() + "+");
        else
            holder.pointText.setText(item.getPoint());

        // Runs after the texts are set, so a row animates with its content already in place.
        animateItem(holder.itemView, position);
    }

    @Override
    public PointViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.list_item_point_detail, parent, false);

        return new PointViewHolder(view);
    }

    public class PointViewHolder extends RecyclerView.ViewHolder {
        TextView headerText, dateText, pointText;

        public PointViewHolder(View itemView) {
            super(itemView);

            CircularImageView iconImage = itemView.findViewById(R.id.civItemIcon);
            headerText = itemView.findViewById(R.id.tvHeader);
            dateText = itemView.findViewById(R.id.tvDateTime);
            pointText = itemView.findViewById(R.id.tvPoint);
        }
    }
}
