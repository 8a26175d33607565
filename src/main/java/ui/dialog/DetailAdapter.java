/*
 * A RecyclerView section that shows one header plus one row per DataDetail. Rows of detail type 1
 * show a recent-change text, and all other rows show a permission name and an optional
 * description, styled by the deleted and added flags. Long-pressing a row copies its recent change
 * or permission to the clipboard through AppUtils. The section creates holders through
 * getHeaderViewHolder and getItemViewHolder, and the bind methods cast them back to these classes.
 */
package ui.dialog;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Paint;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.flags.AppUtils;
import sections.Section;
import sections.SectionParameters;

import java.util.List;

import net.raltatia.app_history.R;
import net.raltatia.app_history.model.DataDetail;

public class DetailAdapter extends Section {

    /**
     * Keeps the root view as well as the title so an untitled header can be shrunk to nothing.
     */
    public static class HeaderViewHolder extends RecyclerView.ViewHolder {
        private final TextView titleText;
        private final View rootView;

        public HeaderViewHolder(View v) {
            super(v);
            rootView=v;
            titleText = v.findViewById(R.id.TV_TITLE);
        }
    }

    /**
     * One holder type serves both row kinds, so binding toggles which of these views are visible.
     */
    public static class DetailViewHolder extends RecyclerView.ViewHolder {
        private final TextView permissionNameText;
        private final TextView permissionDescriptionText;
        private final TextView recentChangeText;
        private final View rootView;

        public DetailViewHolder(View v) {
            super(v);
            rootView=v;
            recentChangeText=v.findViewById(R.id.TV_RECENT_CHANGE);
            permissionNameText =v.findViewById(R.id.TV_PERMISSION_NAME);
            permissionDescriptionText =v.findViewById(R.id.TV_PERMISSION_DESCRIPTION);
        }
    }

    /**
     * May be null, in which case getContentItemsTotal reports zero rows.
     */
    private final List<DataDetail> details;
    private final Context context;
    private final String title;

    public DetailAdapter(Context context, String title, List<DataDetail> details) {
        super(SectionParameters.builder()
                .itemResourceId(R.layout.row_detail_item)
                .headerResourceId(R.layout.row_header)
                .build());
        this.details = details;
        this.context = context;
        this.title = title;
    }

    private DataDetail getDetail(int index){
        return details.get(index);
    }

    @Override
    public void onBindHeaderViewHolder(RecyclerView.ViewHolder holder) {
        DetailAdapter.HeaderViewHolder hh = (DetailAdapter.HeaderViewHolder) holder;
        // With no title, the header gets 0×0 layout params so it takes no space while staying in
        // the section.
        if(TextUtils.isEmpty(title)){
            hh.rootView.setLayoutParams(new RecyclerView.LayoutParams(0, 0));
        }else{
            hh.titleText.setText(title);
        }
    }

    @Override
    public void onBindItemViewHolder(RecyclerView.ViewHolder holder, int position) {
        DetailViewHolder h = (DetailViewHolder) holder;
        final DataDetail detail=getDetail(position);
        // Type 1 marks a recent-change row; any other value is bound as a permission row.
        if(detail.getDetailType()==1){
            h.permissionNameText.setVisibility(View.GONE);
            h.permissionDescriptionText.setVisibility(View.GONE);
            h.recentChangeText.setText(detail.getRecentChange());
            h.recentChangeText.setVisibility(View.VISIBLE);
            // The listener is replaced on every bind, so a recycled row copies the current item's
            // text and not the previous one's.
            h.rootView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View view) {
                    AppUtils.copyToClipboard(context,"RecentChange",detail.getRecentChange());
                    return true;
                }
            });
        }else{
            h.recentChangeText.setVisibility(View.GONE);
            h.permissionNameText.setText(detail.getPermissionName());
            // Deleted takes priority over added: a deleted row is struck through and red whatever
            // its added flag is.
            if(detail.getDeleted()==1){
                h.permissionNameText.setPaintFlags(h.permissionNameText.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
                h.permissionNameText.setTextColor(Color.RED);
            }else{
                // A recycled view may still carry the strike-through from a deleted row, so the
                // flag is cleared first. Then added rows (added != 0) turn red and unchanged rows
                // black.
                if((h.permissionNameText.getPaintFlags() & Paint.STRIKE_THRU_TEXT_FLAG) >0){
                    h.permissionNameText.setPaintFlags(h.permissionNameText.getPaintFlags() & ~Paint.STRIKE_THRU_TEXT_FLAG);
                }
                if(detail.getAdded()==0){
                    h.permissionNameText.setTextColor(Color.BLACK);
                }else{
                    h.permissionNameText.setTextColor(Color.RED);
                }
            }
            h.permissionDescriptionText.setText(detail.getPermissionDescription());
            h.permissionNameText.setVisibility(View.VISIBLE);
            // An empty description is hidden so it leaves no blank gap under the name.
            if(TextUtils.isEmpty(detail.getPermissionDescription())){
                h.permissionDescriptionText.setVisibility(View.GONE);
            }else{
                h.permissionDescriptionText.setVisibility(View.VISIBLE);
            }
            h.rootView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View view) {
                    AppUtils.copyToClipboard(context,"Permission",detail.getPermission());
                    return true;
                }
            });
        }
    }

    @Override
    public int getContentItemsTotal() {
        if(details==null){
            return 0;
        }
        return details.size();
    }

    @Override
    public RecyclerView.ViewHolder getHeaderViewHolder(View view) {
        return new DetailAdapter.HeaderViewHolder(view);
    }

    @Override
    public RecyclerView.ViewHolder getItemViewHolder(View view) {
        return new DetailAdapter.DetailViewHolder(view);
    }
}
