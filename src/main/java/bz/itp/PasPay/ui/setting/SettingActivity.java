/*
 * Shows a two-row settings list in which the first row signs the user out and the second opens the
 * app-password screen. initialize sets up the toolbar and the helpers held by the base class, then
 * loadItems fills the list and attaches the adapter. The touch listener dispatches on row
 * position, so the order in which loadItems adds rows must match the cases in onCreate.
 */
package bz.itp.PasPay.ui.setting;

import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import bz.itp.PasPay.PasPayDatabaseHelper;
import bz.itp.PasPay.activity.AppPassActivity;
import bz.itp.PasPay.adapter2.SettingAdapter;
import bz.itp.PasPay.base.BaseActivity;
import bz.itp.PasPay.classes.AppInfo;
import bz.itp.PasPay.classes.DialogHelper;
import bz.itp.PasPay.classes.ItemClickTouchListener;
import bz.itp.PasPay.classes.ServiceCaller;
import bz.itp.PasPay.ui.auth.SplashActivity;
import bz.itp.PasPay_ITP.R;

import java.util.ArrayList;
import java.util.List;

public class SettingActivity extends BaseActivity {

    private RecyclerView recyclerView;
    private SettingAdapter adapter;
    private List<AppInfo> items = new ArrayList<>();

    /**
     * Assigns databaseHelper and serviceHelper before any row can be tapped, because the sign-out
     * handler uses both.
     */
    private void initialize() {

        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        databaseHelper=new PasPayDatabaseHelper(this);
        serviceHelper=new DialogHelper(this);
        serviceCaller=new ServiceCaller(this);
        TextView tvTitle=findViewById(R.id.tvTitle);
        tvTitle.setText(R.string.setting);
        recyclerView=findViewById(R.id.recyclerview_setting);
        // use a linear layout manager
        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        loadItems();
    }

    public void loadItems(){

        // Clearing first lets loadItems be called again without doubling the two rows.
        if(items.size()>0)
            items.clear();

        BitmapFactory.decodeResource(appContext.getResources(), R.mipmap.exit);
        BitmapFactory.decodeResource(appContext.getResources(), R.mipmap.pass);

        // Index 0 is the sign-out row; the switch in onCreate treats position 0 as sign-out, so
        // reordering these adds changes what each row does.
        items.add(new AppInfo("",getString(R.string.accountExitDescription), getResources().
                getString(R.string.signOut),appContext.getResources().getDrawable(R.drawable.ic_flat_exit)));
        items.add(new AppInfo("",getString(R.string.setPassDescription), getResources().
                getString(R.string.password),appContext.getResources().getDrawable(R.drawable.ic_flat_password_change)));

        // The adapter is rebuilt on each call over the same list.
        adapter=new SettingAdapter(items,this);
        recyclerView.setAdapter(adapter);
        adapter.notifyDataSetChanged();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setting);
        initialize();

        recyclerView.addOnItemTouchListener(new ItemClickTouchListener(appContext, new ItemClickTouchListener.OnItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {

                switch (position) {

                    case 0:

                        serviceHelper.showTwoButtonMessage(getResources().getString(R.string.message),
                                getResources().getString(R.string.doDisableApp), new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {

                                        // Sign-out wipes the local database and all stored
                                        // preferences before the splash screen starts. commit
                                        // writes synchronously, so the splash screen never sees
                                        // the old values.
                                        databaseHelper.dropAllTables();
                                        prefsEditor.clear().commit();
                                        startActivity(new Intent(appContext, SplashActivity.class));
                                    }
                                }, new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {

                                        // The second button only closes the dialog and leaves data
                                        // untouched.
                                        serviceHelper.dismissDialog();
                                    }
                                });
                        break;

                    case 1:

                        // Position 1 matches the password row added second in loadItems.
                        startActivity(new Intent(SettingActivity.this, AppPassActivity.class));
                        break;

                }

            }
        }));
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {

            // The up arrow enabled in initialize behaves like back; other items fall through to
            // the base class.
            case android.R.id.home:

                onBackPressed();
                break;

            default:

                return super.onOptionsItemSelected(item);
        }
        return true;
    }
}
