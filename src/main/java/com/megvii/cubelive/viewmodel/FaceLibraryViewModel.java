/*
 * Keeps an in-memory list of face library entries, each with a chosen flag, and saves the whole
 * list through FaceLibraryStore after every add or removal. loadFaceLibraries replaces the list
 * from the store. markChosen, setAllChoose and getChosenLibraries read and change the flags, and
 * removeChosen drops the flagged entries.
 */
package com.megvii.cubelive.viewmodel;

import android.app.Application;

import androidx.annotation.NonNull;
import androidx.lifecycle.AndroidViewModel;

import com.megvii.cubelive.bean.FaceLibraryInfo;
import com.megvii.cubelive.util.FaceLibraryStore;

import java.util.ArrayList;
import java.util.List;

public class FaceLibraryViewModel extends AndroidViewModel {

    private List<FaceLibraryInfo> faceLibraries = new ArrayList<>();

    public FaceLibraryViewModel(@NonNull Application application) {
        super(application);
    }

    /**
     * Saves the given list and passes back the store's result.
     */
    public boolean validateList(List<FaceLibraryInfo> list) {
        return FaceLibraryStore.saveFaceLibraryInfo(list);
    }

    public List<FaceLibraryInfo> getFaceLibraries() {
        return faceLibraries;
    }

    public void setFaceLibraries(List<FaceLibraryInfo> faceLibraries) {
        this.faceLibraries = faceLibraries;
    }

    /**
     * The chosen entries are the same objects held in faceLibraries, so removeAll finds them;
     * nothing is saved when none are chosen.
     */
    public boolean removeChosen() {
        List<FaceLibraryInfo> list = getChosenLibraries();
        if (list != null && list.size() > 0) {
            if (this.faceLibraries.removeAll(list)) {
                validateList(this.faceLibraries);
                return true;
            }
        }
        return false;
    }

    public void addFaceLibrary(FaceLibraryInfo info) {
        faceLibraries.add(info);
        validateList(faceLibraries);
    }

    /**
     * Entries match by image path; a match sets the flag but never clears one, and only the first
     * match per input entry is marked.
     */
    public List<FaceLibraryInfo> markChosen(List<FaceLibraryInfo> list) {
        for (int i = 0; i < list.size(); i++) {
            for (int j = 0; j < faceLibraries.size(); j++) {
                if (list.get(i).getImagePath().equals(faceLibraries.get(j).getImagePath())) {
                    faceLibraries.get(j).setChoose(true);
                    break;
                }
            }
        }
        return faceLibraries;
    }

    public List<FaceLibraryInfo> loadFaceLibraries() {
        // Replaces the list object, so a list handed out earlier is no longer the one being
        // changed.
        faceLibraries = FaceLibraryStore.loadFaceLibraryInfo();
        return faceLibraries;
    }

    public void setAllChoose(boolean choose) {
        for (int i = 0; i < faceLibraries.size(); i++) {
            faceLibraries.get(i).setChoose(choose);
        }
    }

    public List<FaceLibraryInfo> getChosenLibraries() {
        List<FaceLibraryInfo> list = new ArrayList<>();
        for (FaceLibraryInfo faceLibrary : faceLibraries) {
            if (faceLibrary.isChoose()) {
                list.add(faceLibrary);
            }
        }
        return list;
    }
}
