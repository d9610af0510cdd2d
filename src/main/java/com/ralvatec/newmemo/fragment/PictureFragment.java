/*
 * Shows and adds the pictures attached to the note being edited. For an existing memo it reads the
 * join rows for the memo's id, loads those pictures with one query, records them on the shared
 * memo object as the initial list and shows them in a three-column grid. Camera and gallery
 * buttons start an Imageutils helper; when it calls back with an image, the file is compressed and
 * the new Picture goes into both the memo's list and the grid adapter. Activity and permission
 * results are handed to the helper.
 */
package com.ralvatec.newmemo.fragment;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.ralvatec.newmemo.R;
import com.ralvatec.newmemo.activity.CreateUpdateNoteActivity;
import com.ralvatec.newmemo.activity.MemoImpl;
import com.ralvatec.newmemo.adapter.PictureAdapter;
import com.ralvatec.newmemo.model.MemoPictureJoin;
import com.ralvatec.newmemo.model.Picture;
import com.ralvatec.newmemo.util.AppPreferenceManager;
import com.ralvatec.newmemo.util.FileUtils;
import com.ralvatec.newmemo.util.Imageutils;
import com.ralvatec.newmemo.util.Utils;
import com.afollestad.materialdialogs.MaterialDialog;
import com.google.android.material.snackbar.Snackbar;
import com.orm.SugarRecord;

import java.util.ArrayList;
import java.util.List;

public class PictureFragment extends Fragment implements Imageutils.ImageAttachmentListener {
    private MemoImpl memoImpl;
    private PictureAdapter adapter;
    private Imageutils imageutils;
    private View view;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fragment_picture, container, false);
        // Taken from the activity's static field; the code below calls it for isNewMemo and
        // setInitialPictureList, so the activity must set it before this view is created.
        memoImpl = CreateUpdateNoteActivity.memoImpl;

        RecyclerView recyclerView = view.findViewById(R.id.recycler_view);
        recyclerView.setLayoutManager(new GridLayoutManager(getActivity(), 3,
                RecyclerView.VERTICAL, false));

        // imageutils is assigned only at the end of this method; the click handlers read it when
        // tapped, after it is set.
        view.findViewById(R.id.camera).setOnClickListener(v -> {
            if (imageutils.isDeviceSupportCamera()) {
                memoImpl.setCameraOrGallery(true);
                imageutils.launchCamera();
            } else {
                Snackbar.make(
                        getActivity().findViewById(android.R.id.content),
                        getString(R.string.snackbar_camera_not_support),
                        Snackbar.LENGTH_LONG
                ).show();
            }
        });

        view.findViewById(R.id.gallery).setOnClickListener(v -> {
            memoImpl.setCameraOrGallery(true);
            imageutils.launchGallery();
        });

        List<Picture> pictureList;
        // A new memo has no stored rows, so it starts with an empty list and skips both the
        // database and the background coloring.
        if (!memoImpl.isNewMemo()) {
            List<MemoPictureJoin> joins = SugarRecord.find(
                    MemoPictureJoin.class,
                    "MEMO_ID = ?",
                    String.valueOf(memoImpl.getMemo().getId())
            );

            // Builds the IN list from the join rows. Example: picture ids 4, 7, 9 append "( 4, ",
            // then "7, ", then "9 )", giving "( 4, 7, 9 )"; a single id 4 gives "( 4 )". An empty
            // join set skips the query, since "ID IN " with nothing after it is not valid SQL.
            StringBuilder sb = new StringBuilder();
            if (joins.size() > 0) {
                for (int i = 0; i < joins.size(); i++) {
                    if (i == joins.size() - 1) {
                        if (i == 0)
                            sb.append("( ");
                        sb.append(joins.get(i).getPictureId());
                        sb.append(" )");
                    } else {
                        if (i == 0)
                            sb.append("( ");
                        sb.append(joins.get(i).getPictureId());
                        sb.append(", ");
                    }
                }

                pictureList = SugarRecord.find(Picture.class, "ID IN " + sb);
            } else
                pictureList = new ArrayList<>();

            // Dark mode always uses colorPrimary; otherwise codes 1 to 5 pick a palette resource
            // and any other value is taken as an ARGB color, the same mapping the full-screen text
            // dialog uses.
            if (Utils.isDarkMode(getActivity())) {
                view.findViewById(R.id.parent_layout).setBackgroundColor(getResources().getColor(R.color.colorPrimary));
            } else {
                switch (memoImpl.getMemo().getColor()) {
                    case 1:
                        view.findViewById(R.id.parent_layout).setBackgroundColor(getResources().getColor(R.color.color_1));
                        break;
                    case 2:
                        view.findViewById(R.id.parent_layout).setBackgroundColor(getResources().getColor(R.color.color_2));
                        break;
                    case 3:
                        view.findViewById(R.id.parent_layout).setBackgroundColor(getResources().getColor(R.color.color_3));
                        break;
                    case 4:
                        view.findViewById(R.id.parent_layout).setBackgroundColor(getResources().getColor(R.color.color_4));
                        break;
                    case 5:
                        view.findViewById(R.id.parent_layout).setBackgroundColor(getResources().getColor(R.color.color_5));
                        break;
                    default:
                        view.findViewById(R.id.parent_layout).setBackgroundColor(memoImpl.getMemo().getColor());
                        break;
                }
            }

        } else {
            pictureList = new ArrayList<>();
        }

        // Initial list of the previously attached pictures
        memoImpl.setInitialPictureList(pictureList);

        // The adapter gets the memo id, or -1 when there is no memo, along with this fragment.
        if (memoImpl != null && memoImpl.getMemo() != null)
            adapter = new PictureAdapter(pictureList, memoImpl.getMemo().getId(), this);
        else {
            adapter = new PictureAdapter(pictureList, -1L, this);
        }
        recyclerView.setAdapter(adapter);

        // The helper is created last, with this fragment as its attachment listener, so
        // image_attachment is called back here.
        imageutils = new Imageutils(getActivity(), this, true);

        return view;
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        if (getActivity() != null)
            if (isVisibleToUser) {
                boolean pictureInfoConfirmed = AppPreferenceManager.getBoolean("PICTURE_INFO_DIALOG");
                if (!pictureInfoConfirmed) {
                    new MaterialDialog.Builder(getActivity())
                            .titleColor(ContextCompat.getColor(getActivity(), Utils.colorMode(getActivity())))
                            .contentColor(ContextCompat.getColor(getActivity(), Utils.colorMode(getActivity())))
                            .limitIconToDefaultSize()
                            .content(getText(R.string.picture_info_note))
                            .positiveText(getString(R.string.ok_button))
                            .onPositive((dialog, which) -> {
                                AppPreferenceManager.setBoolean("PICTURE_INFO_DIALOG", true);
                            })
                            .show();
                }
            }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        imageutils.request_permission_result(requestCode, permissions, grantResults);
    }

    public void removePictureFromTempList(Picture picture) {
        // Only the memo's picture list changes here; the adapter is not touched.
        memoImpl.removePictureFromList(picture);
    }

    @Override
    public void image_attachment(String from, Uri uri) {
        // The picked file is compressed and only the resulting name is kept on a new Picture,
        // which goes into the memo's list first and then into the grid.
        String pictureName = FileUtils.compressImageFile(uri.getPath(), false, uri);
        Picture picture = new Picture();
        picture.setPictureName(pictureName);

        memoImpl.addPictureToList(picture);

        adapter.add(picture);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The flag is lowered before forwarding, whatever the result code, so a cancelled pick
        // clears it too.
        memoImpl.setCameraOrGallery(false);
        imageutils.onActivityResult(requestCode, resultCode, data);
    }
}
