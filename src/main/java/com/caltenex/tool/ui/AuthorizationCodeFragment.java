/*
 * Lets the user get an upgrade package either by querying an authorization code against the server
 * or by picking a local file, and enter any address or length values the current upgrade type
 * needs. It then hands the file path to the band scan screen. The upgrade type read from
 * UpgradeTypeProvider decides which controls appear and which query endpoint is used. A successful
 * query sets upgradeFileUrl and clears localFilePath, while picking a file sets localFilePath, and
 * the upgrade button prefers the local file. Results go into the two provider singletons before
 * BandScanFragment starts.
 */
package com.caltenex.tool.ui;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.MimeTypeMap;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;
import butterknife.Unbinder;

import com.caltenex.tool.R;
import com.caltenex.tool.model.JieliUiEntity;
import com.caltenex.tool.model.UpgradeFileEntity;
import com.caltenex.tool.presenter.UpgradeFileDownloadPresenter;
import com.caltenex.tool.provider.UpgradeFileProvider;
import com.caltenex.tool.provider.UpgradeTypeProvider;
import com.caltenex.tool.retrofit.RetrofitClient;
import com.caltenex.tool.ui.view.UpgradeFileDownloadView;
import com.orhanobut.logger.Logger;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.schedulers.Schedulers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import me.yokeyword.fragmentation.SupportFragment;

public class AuthorizationCodeFragment extends SupportFragment implements UpgradeFileDownloadView,
        AdapterView.OnItemSelectedListener {

    /**
     * Request code that ties the picker result in onActivityResult back to chooseFile().
     */
    private static final int CHOOSE_FILE_CODE = 10;

    @BindView(R.id.et_authorization_code)
    EditText etAuthorizationCode;
    @BindView(R.id.et_band_name)
    EditText etBandName;
    @BindView(R.id.et_band_start_position)
    EditText etBandStartPosition;
    @BindView(R.id.et_length)
    EditText etLength;
    @BindView(R.id.et_start_position)
    EditText etStartPosition;
    @BindView(R.id.ll_band_start_position)
    LinearLayout llBandStartPosition;
    @BindView(R.id.ll_length)
    LinearLayout llLength;
    @BindView(R.id.ll_start_position)
    LinearLayout llStartPosition;
    @BindView(R.id.tv_hint)
    TextView tvHint;
    @BindView(R.id.tv_update_date)
    TextView tvUpdateDate;
    @BindView(R.id.tv_version)
    TextView tvVersion;
    @BindView(R.id.btn_local_file)
    Button btnLocalFile;
    @BindView(R.id.mcu_group)
    RadioGroup mcuGroup;
    @BindView(R.id.spinner)
    Spinner spinner;
    @BindView(R.id.spinner_ui_type)
    Spinner spinnerUIType;
    /**
     * Released in onDestroyView; the bound view fields must not be used after that.
     */
    Unbinder unbinder;

    private UpgradeFileDownloadPresenter downloadPresenter;
    private UpgradeFileProvider provider;
    /**
     * Holds every network and download subscription so onDestroyView can cancel them together.
     */
    private CompositeDisposable disposables = new CompositeDisposable();
    /**
     * Last successful Jieli query result; it stays null until getJieliUiFile succeeds, and
     * saveJieliUiInfo does nothing while it is null.
     */
    JieliUiEntity jieliUiEntity;


    /**
     * Copied from UpgradeTypeProvider in onActivityCreated; all later branching in this fragment
     * uses this copy.
     */
    private int upgradeType;
    /**
     * Remote file found by the last query; it is null from the start of a new query until that
     * query succeeds.
     */
    private String upgradeFileUrl;
    /**
     * Path of a picked local file; when set, it takes precedence over upgradeFileUrl in
     * onUpgradeClicked.
     */
    private String localFilePath;

    public AuthorizationCodeFragment() {
        // The presenter exists from construction, but it only gets this fragment as its view in
        // onCreateView.
        downloadPresenter = new UpgradeFileDownloadPresenter();
        provider = UpgradeFileProvider.getInstance();
    }

    public static AuthorizationCodeFragment newInstance() {
        AuthorizationCodeFragment fragment = new AuthorizationCodeFragment();
        fragment.setArguments(new Bundle());
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_authorization_code, container, false);
        unbinder = ButterKnife.bind(this, view);
        // Attached after binding, so download callbacks can reach the bound widgets.
        downloadPresenter.setView(this);
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Prefills the code field from the last successful query, so the user can query again
        // directly.
        String authCode = provider.getAuthCode();
        Logger.d("authCode: " + authCode);
        if (!TextUtils.isEmpty(authCode)) {
            etAuthorizationCode.setText(authCode);
        }

        upgradeType = UpgradeTypeProvider.getInstance().getUpgradeType();
        // Each type reveals only its own controls. FIRMWARE and MULTI_WTACH_FACE show the MCU
        // radio group, UI_UPGRADE shows the start-address spinner, JIELI_UI_UPGRADE shows the
        // file-kind spinner and hides local-file picking, and BK adds nothing. Every other type,
        // such as TP_UPGRADE and GOODIX_UI_UPGRADE, falls to default and gets the three address
        // fields.
        switch (upgradeType) {
            case UpgradeTypeProvider.FIRMWARE_UPGRADE:
                mcuGroup.setVisibility(View.VISIBLE);
                break;
            case UpgradeTypeProvider.MULTI_WTACH_FACE:
                mcuGroup.setVisibility(View.VISIBLE);
                break;
            case UpgradeTypeProvider.BK_UPGRADE:
                break;
            case UpgradeTypeProvider.UI_UPGRADE:
                spinner.setVisibility(View.VISIBLE);
                spinner.setOnItemSelectedListener(this);
                break;
            case UpgradeTypeProvider.JIELI_UI_UPGRADE:
                btnLocalFile.setVisibility(View.GONE);
                spinnerUIType.setVisibility(View.VISIBLE);
                break;
            default:
                llStartPosition.setVisibility(View.VISIBLE);
                llLength.setVisibility(View.VISIBLE);
                llBandStartPosition.setVisibility(View.VISIBLE);

                // Values are shown as hex without a prefix, the same form onUpgradeClicked parses
                // with radix 16.
                etStartPosition.setText(Integer.toHexString(provider.getStartPosition()));
                etLength.setText(Integer.toHexString(provider.getLength()));
                etBandStartPosition.setText(Integer.toHexString(provider.getBandStartPosition()));
                break;
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // clear() cancels pending requests so their callbacks never touch views that are about to
        // be unbound, yet the container stays usable if the view is created again.
        disposables.clear();
        unbinder.unbind();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Results other than RESULT_OK are only logged; a successful result with another request
        // code passes untouched to the superclass.
        if (resultCode != Activity.RESULT_OK) {
            Logger.d("onActivityResult() error, resultCode: " + resultCode);
        } else if (requestCode == CHOOSE_FILE_CODE) {
            Uri uri = data.getData();
            Logger.d("onActivityResult() ok, uri: " + uri);
            // Content URIs are copied into the cache directory first, so localFilePath points at a
            // real file path rather than a URI.
            File file = uriToFileApiQ(uri, getContext());
            if (file != null && file.exists()) {
                localFilePath = file.getPath();
                Logger.d("onActivityResult() ok, file: " + localFilePath);
                // The chosen path is shown in the authorization code field, replacing any code
                // typed there.
                etAuthorizationCode.setText(localFilePath);
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @OnClick(R.id.btn_local_file)
    public void onLocalFileClecked() {
        chooseFile();
    }

    private void chooseFile() {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        // Any MIME type is accepted, and CATEGORY_OPENABLE limits the picker to items that can be
        // opened as a stream, which uriToFileApiQ relies on.
        intent.setType("*/*").addCategory(Intent.CATEGORY_OPENABLE);
        try {
            startActivityForResult(Intent.createChooser(intent, "Choose File"), CHOOSE_FILE_CODE);
        } catch (ActivityNotFoundException ex) {
            Toast.makeText(getContext(), "没有文件管理器啊-_-!!", Toast.LENGTH_LONG).show();
        }
    }

    @OnClick(R.id.btn_read_file)
    public void onReadFileClicked() {
        // The length is taken from the picked file, so a file must have been chosen first.
        if (TextUtils.isEmpty(localFilePath)) {
            Toast.makeText(getContext(), "请选择本地升级文件", Toast.LENGTH_LONG).show();
            return;
        }
        // 以本地文件大小作为传输长度
        File file = new File(localFilePath);
        if (file.exists()) {
            // Written as hex to match how onUpgradeClicked parses it; for example, a 40960-byte
            // file becomes "a000".
            etLength.setText(Long.toHexString(file.length()));
        }
    }

    @OnClick(R.id.btn_query)
    public void onQueryClicked() {
        // Cleared first so a failed query cannot leave the URL from an earlier code in place.
        upgradeFileUrl = null;
        queryUpgradeFile(etAuthorizationCode.getText().toString().trim());
    }

    @OnClick(R.id.btn_upgrade)
    public void onUpgradeClicked() {
        // For Jieli UI this must run before the empty-path check, because it is what fills
        // upgradeFileUrl from the spinner choice.
        if(upgradeType == UpgradeTypeProvider.JIELI_UI_UPGRADE){
            saveJieliUiInfo(jieliUiEntity);
        }
        // Either source is enough: a queried URL or a picked local file.
        if (TextUtils.isEmpty(upgradeFileUrl) && TextUtils.isEmpty(localFilePath)) {
            Toast.makeText(getContext(), "升级文件路径为空", Toast.LENGTH_LONG).show();
            return;
        }

        switch (upgradeType) {
            // Only these two named types save the address fields; both are among the types that
            // show those fields in onActivityCreated.
            case UpgradeTypeProvider.TP_UPGRADE:
            case UpgradeTypeProvider.GOODIX_UI_UPGRADE:
                String startPositionStr = etStartPosition.getText().toString().trim();
                String lengthStr = etLength.getText().toString().trim();
                String bandStartPositionStr = etBandStartPosition.getText().toString().trim();
                // An empty field and a value that is not valid hex get the same message, and both
                // are rejected before anything is saved.
                if (TextUtils.isEmpty(startPositionStr)
                        || TextUtils.isEmpty(lengthStr)
                        || TextUtils.isEmpty(bandStartPositionStr)) {
                    Toast.makeText(getContext(), "请输入起始地址、传输长度和手环起始地址！", Toast.LENGTH_LONG).show();
                    return;
                }

                int startPosition;
                int length;
                int bandStartPosition;
                try {
                    // Radix 16 without a prefix, so "1A8000" gives 1736704; a "0x" prefix or a
                    // value above 7fffffff throws and is reported.
                    startPosition = Integer.parseInt(startPositionStr, 16);
                    length = Integer.parseInt(lengthStr, 16);
                    bandStartPosition = Integer.parseInt(bandStartPositionStr, 16);
                } catch (NumberFormatException e) {
                    Toast.makeText(getContext(), "请输入起始地址、传输长度和手环起始地址！", Toast.LENGTH_LONG).show();
                    return;
                }

                Logger.d("startPosition: " + startPosition);
                Logger.d("length: " + length);
                Logger.d("bandStartPosition: " + bandStartPosition);

                // Saved to SharedPreferences so the next visit prefills the same values.
                provider.setStartPosition(startPosition);
                provider.setLength(length);
                provider.setBandStartPosition(bandStartPosition);
                break;
            default:
                break;
        }

        // A local file skips the download and goes straight to onDownloadSuccess; otherwise the
        // presenter downloads the URL and reports back through that callback or onDownloadFail.
        if (TextUtils.isEmpty(localFilePath)) {
            Toast.makeText(getContext(), "正在下载文件", Toast.LENGTH_LONG).show();
            disposables.add(downloadPresenter.downloadFirmware(upgradeFileUrl));
        } else {
            onDownloadSuccess(localFilePath);
        }
    }

    /**
     * Builds "firmware/<code>" for firmware and TP types and "ui/<code>" for the rest, except
     * Jieli UI, which uses its own endpoint.
     */
    private void queryUpgradeFile(String code) {
        StringBuilder queryPath = new StringBuilder();
        if (upgradeType == UpgradeTypeProvider.FIRMWARE_UPGRADE ||
                upgradeType == UpgradeTypeProvider.TP_UPGRADE) {
            queryPath.append("firmware/");
        } else if (upgradeType == UpgradeTypeProvider.JIELI_UI_UPGRADE) {
            getJieliUiFile(code);
            return;
        } else {
            queryPath.append("ui/");
        }
        queryPath.append(code);

        // The request runs on the IO scheduler and the result is handled on the main thread, where
        // the views are updated.
        disposables.add(RetrofitClient.getApiStores().getUpgradeFile(queryPath.toString())
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(entity -> {
                    // Code 0 means success; only then is the code remembered and any picked local
                    // file dropped, so the server file is used.
                    if (entity.getCode() == 0) {
                        provider.setAuthCode(code);
                        localFilePath = null;
                        showUpgradeFileInfo(entity);
                    } else {
                        showErrorHint(entity.getMsg());
                    }
                }, throwable -> showErrorHint(throwable.getMessage())));
    }

    /**
     * Unlike queryUpgradeFile, success here only stores the entity; the download URL is chosen
     * later in saveJieliUiInfo from the spinner.
     */
    private void getJieliUiFile(String code) {
        disposables.add(RetrofitClient.getApiStores().getJieliUiFile(code)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(jieliUiEntity -> {
                    Logger.d("JieliUiEntity: " + jieliUiEntity);
                    if (jieliUiEntity.getCode() == 0) {
                        this.jieliUiEntity = jieliUiEntity;
                        provider.setAuthCode(code);
                        localFilePath = null;
                        tvHint.setVisibility(View.GONE);
                        String version = jieliUiEntity.getRelease_version();
                        String date = jieliUiEntity.getUi_version();
                        tvVersion.setText(version);
                        tvUpdateDate.setText(date);
                    } else {
                        showErrorHint(jieliUiEntity.getMsg());
                    }
                }, throwable -> showErrorHint(throwable.getMessage())));
    }

    /**
     * 保存相关信息
     */
    private void saveJieliUiInfo(JieliUiEntity jieliUiEntity) {

        if (jieliUiEntity != null) {
            // The spinner position picks which file of the entity to use, and it is read at click
            // time rather than at query time.
            int position = spinnerUIType.getSelectedItemPosition();
            Logger.d("position: " + position);
            upgradeFileUrl = getJieliUpgradeFile(jieliUiEntity, position);
            // An empty URL leaves the band start position unchanged and lets onUpgradeClicked
            // report the missing path.
            if(TextUtils.isEmpty(upgradeFileUrl)){
                return;
            }
            // 如果是DIY文件，则地址为配置地址，否则为UI起始地址
            if(TextUtils.equals(upgradeFileUrl,jieliUiEntity.getDiy_file())){
                provider.setBandStartPosition(jieliUiEntity.getConfig_addr());
            }else {
                provider.setBandStartPosition(jieliUiEntity.getUi_start_addr());
            }
        }
    }

    private String getJieliUpgradeFile(JieliUiEntity jieliUiEntitye, int type){
        String upgradeFilePath;
        // Reset on every call so a font flag from an earlier choice never carries over; only
        // position 4 sets it again.
        UpgradeFileProvider.getInstance().setFontUpdate(false);
        // Spinner positions 0 to 4 map to UI path, DIY file, auto UI path, UI FAT and font bin;
        // any other position returns null.
        switch (type) {
            case 0:
                upgradeFilePath = jieliUiEntitye.getUi_path();
                break;
            case 1:
                upgradeFilePath = jieliUiEntitye.getDiy_file();
                break;
            case 2:
                upgradeFilePath = jieliUiEntitye.getAuto_ui_path();
                break;
            case 3:
                upgradeFilePath = jieliUiEntitye.getUi_fat();
                break;
            case 4:
                upgradeFilePath = jieliUiEntitye.getFont_bin_file();
                UpgradeFileProvider.getInstance().setFontUpdate(true);
                break;
            default:
                upgradeFilePath = null;
                break;
        }

        return upgradeFilePath;
    }

    private void showUpgradeFileInfo(UpgradeFileEntity upgradeFileEntity) {
        tvHint.setVisibility(View.GONE);

        String version = upgradeFileEntity.getVersion();
        String date = upgradeFileEntity.getDate();
        tvVersion.setText(version);
        tvUpdateDate.setText(date);

        // TP upgrades take the image field of the response, and every other type takes the file
        // field.
        if (UpgradeTypeProvider.getInstance().getUpgradeType() == UpgradeTypeProvider.TP_UPGRADE) {
            upgradeFileUrl = upgradeFileEntity.getImage();
        } else {
            upgradeFileUrl = upgradeFileEntity.getFile();
        }
    }

    /**
     * Server messages and network error messages share the hint view that a successful query
     * hides.
     */
    private void showErrorHint(String message) {
        tvHint.setVisibility(View.VISIBLE);
        tvHint.setText(message);
    }

    /**
     * Runs after a download and also directly for a picked local file. It sets the MCU type from
     * the radio group, stores the path and opens the scan screen.
     */
    @Override
    public void onDownloadSuccess(String firmwarePath) {
        switch (mcuGroup.getCheckedRadioButtonId()) {
            case R.id.radio_goodix:
                UpgradeTypeProvider.getInstance().setMcuType(UpgradeTypeProvider.McuType.GOODIX);
                break;
            case R.id.radio_hisilicon:
                UpgradeTypeProvider.getInstance().setMcuType(UpgradeTypeProvider.McuType.HISILICON);
                break;
            case R.id.radio_jieli:
                UpgradeTypeProvider.getInstance().setMcuType(UpgradeTypeProvider.McuType.JIELI);
                break;
            case R.id.radio_realtek:
                UpgradeTypeProvider.getInstance().setMcuType(UpgradeTypeProvider.McuType.REALTEK);
                break;
            case R.id.radio_realtek_8763:
                UpgradeTypeProvider.getInstance().setMcuType(UpgradeTypeProvider.McuType.REALTEK_8763);
                break;
            case R.id.radio_sifli:
                UpgradeTypeProvider.getInstance().setMcuType(UpgradeTypeProvider.McuType.SIFLI);
                break;
            case R.id.radio_sifli_fix:
                UpgradeTypeProvider.getInstance().setMcuType(UpgradeTypeProvider.McuType.SIFLI_FIX);
                break;
            case R.id.radio_sifli_no_ui:
                UpgradeTypeProvider.getInstance().setMcuType(UpgradeTypeProvider.McuType.SIFLI_NO_UI);
                break;
            case R.id.radio_hisilicon_audio:
                UpgradeTypeProvider.getInstance().setMcuType(UpgradeTypeProvider.McuType.HISILICON_AUIDO);
                break;
            default:
                // Multi watch face needs an explicit MCU choice and stops here without one; other
                // types fall back to NORDIC.
                if(upgradeType == UpgradeTypeProvider.MULTI_WTACH_FACE){
                    Toast.makeText(getContext(), "请选择对应的MCU类型", Toast.LENGTH_LONG).show();
                    return;
                }else {
                    UpgradeTypeProvider.getInstance().setMcuType(UpgradeTypeProvider.McuType.NORDIC);
                    break;
                }

        }
        Logger.d("path: " + firmwarePath);
        // Stored in the provider before BandScanFragment starts; the typed band name is passed as
        // its argument.
        UpgradeFileProvider.getInstance().saveUpgradeFile(firmwarePath);
        start(BandScanFragment.newInstance(etBandName.getText().toString().trim()));
    }

    @Override
    public void onDownloadFail() {
        Toast.makeText(getContext(), "升级包下载失败", Toast.LENGTH_LONG).show();
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        Logger.d("onItemSelected " + position);
        int startPosition = UpgradeTypeProvider.DEFAULT_START_POSITION;
        switch (position) {
            case 0:
                startPosition = UpgradeTypeProvider.DEFAULT_START_POSITION;
                break;
            case 1:
                startPosition = UpgradeTypeProvider.BONG_START_POSITION;
                break;
            case 2:
                startPosition = UpgradeTypeProvider.NEW_START_POSITION;
                break;
            case 3:
                startPosition = UpgradeTypeProvider.SIFLI_POSITION;
                break;
            default:
                break;
        }

        UpgradeTypeProvider.getInstance().setUiStartPosition(startPosition);
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {

    }

    /**
     * A file URI is used as its path directly, a content URI is streamed into a new cache file,
     * and any other scheme gives null.
     */
    public File uriToFileApiQ(Uri uri, Context context) {
        File file = null;
        if (null == uri) return file;
        String scheme = uri.getScheme();
        if (scheme.equals(ContentResolver.SCHEME_FILE)) {
            file = new File(uri.getPath());
        } else if (scheme.equals(ContentResolver.SCHEME_CONTENT)) {

            //把文件复制到缓存目录
            ContentResolver contentResolver = context.getContentResolver();
            // The name is the current time in milliseconds plus a number from 1000 to 2000, added
            // as numbers because both are longs, followed by a dot and the extension for the URI's
            // MIME type.
            String displayName = System.currentTimeMillis()
                    + Math.round((Math.random() + 1) * 1000)
                    + "."
                    + MimeTypeMap.getSingleton().getExtensionFromMimeType(contentResolver.getType(uri));

            InputStream is = null;
            FileOutputStream fos = null;
            File cache = new File(context.getCacheDir().getAbsolutePath(), displayName);
            try {
                is = contentResolver.openInputStream(uri);
                fos = new FileOutputStream(cache);
                byte[] buffer = new byte[8192];
                int len = 0;
                // read returns -1 at end of stream, which ends the loop; a 20000-byte source takes
                // reads of 8192, 8192 and 3616 bytes.
                while ((len = is.read(buffer)) > 0) {
                    fos.write(buffer, 0, len);
                }
                // Assigned only after the full copy, so an IOException leaves file null.
                file = cache;
            } catch (IOException e) {
                e.printStackTrace();
                // The partial copy is deleted so a half-written file does not stay in the cache.
                cache.delete();
            } finally {
                try {
                    // Both streams are closed in finally whether or not the copy succeeded.
                    if (fos != null) fos.close();
                    if (is != null) is.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return file;
    }
}
