/*
 * Builds a view of one folder from a flat list of document infos, where each entry points to its
 * parent through directoryId. Depending on flags, the constructor resolves a slash-separated title
 * path, sums file counts and sizes over the whole subtree, and then narrows the list to direct
 * children. The list is kept by reference, so narrowing removes entries from the caller's list.
 * Totals are summed first so that nested entries still exist when they are counted.
 */
package com.elvotia.app.model.bean;

import android.util.Log;

import com.elvotia.app.model.DocumentModel;
import com.elvotia.app.util.FileUtil;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

public class FolderInfo {
    public List<DocumentInfo> documentInfoList;
    public int folderElementCount;
    public int folderElementSize;
    public String folderPath;

    private FolderInfo(DocumentModel documentModel, List<DocumentInfo> list, boolean withPath, boolean onlyDirectChildren, boolean withTotals) {
        this.documentInfoList = list;
        Log.e("MODEL", "PSFolderInfoBean: " + this.documentInfoList.size());
        Log.e("MODEL", "PSFolderInfoBean: " + list.size());
        int directoryId = FileUtil.getDirectoryId(documentModel);
        if (withPath) {
            this.folderPath = getFolderPath(directoryId);
        }
        if (withTotals) {
            getDirectoryInfo(directoryId);
        }
        if (onlyDirectChildren) {
            filterDir(directoryId);
        }
    }

    /**
     * Goes backwards so that a removal doesn't shift entries not yet visited.
     */
    private void filterDir(int i) {
        for (int size = this.documentInfoList.size() - 1; size >= 0; size--) {
            DocumentInfo documentInfo = this.documentInfoList.get(size);
            if (documentInfo.document.directoryId != i) {
                this.documentInfoList.remove(documentInfo);
            }
        }
    }

    public static FolderInfo parse(DocumentModel documentModel, List<DocumentInfo> list, boolean withPath, boolean onlyDirectChildren, boolean withTotals) {
        return new FolderInfo(documentModel, list, withPath, onlyDirectChildren, withTotals);
    }

    /**
     * Prepends the entry whose id is i and then recurses on that entry's parent, so the list ends
     * up root-first. It stops at id 0, or when no entry has the id.
     */
    private void getPath(List<DocumentModel> list, int i) {
        if (i != 0) {
            Iterator<DocumentInfo> it = this.documentInfoList.iterator();
            while (true) {
                if (!it.hasNext()) {
                    break;
                }
                DocumentInfo next = it.next();
                if (next.document.documentID == i) {
                    list.add(0, next.document);
                    getPath(list, next.document.directoryId);
                    break;
                }
            }
        }
    }

    /**
     * Example: entry 7 titled B, with parent 3 titled A, whose parent is 0, gives A/B.
     */
    private String getFolderPath(int i) {
        ArrayList arrayList = new ArrayList();
        getPath(arrayList, i);
        ArrayList arrayList2 = new ArrayList();
        Iterator it = arrayList.iterator();
        while (it.hasNext()) {
            arrayList2.add(((DocumentModel) it.next()).documentTitle);
        }
        return StringUtils.join(arrayList2, "/");
    }

    /**
     * Recurses into each subfolder before adding its totals, so those totals are complete. Values
     * are added onto whatever the fields already hold.
     */
    private void getDirectoryInfo(DocumentInfo documentInfo) {
        for (DocumentInfo next : this.documentInfoList) {
            DocumentModel documentModel = next.document;
            if (documentModel.directoryId == documentInfo.document.documentID) {
                if (documentModel.isDirectory) {
                    getDirectoryInfo(next);
                    documentInfo.folderElementSize += next.folderElementSize;
                    documentInfo.folderElementCount += next.folderElementCount;
                } else {
                    documentInfo.folderElementSize += next.documentSize;
                    documentInfo.folderElementCount++;
                }
            }
        }
    }

    /**
     * Subfolders contribute their contents, not themselves: files of 10 and 20 plus a subfolder
     * holding one file of size 5 give count 3 and size 35.
     */
    private void getDirectoryInfo(int i) {
        for (DocumentInfo next : this.documentInfoList) {
            DocumentModel documentModel = next.document;
            if (documentModel.directoryId == i) {
                if (documentModel.isDirectory) {
                    getDirectoryInfo(next);
                    this.folderElementSize += next.folderElementSize;
                    this.folderElementCount += next.folderElementCount;
                } else {
                    this.folderElementSize += next.documentSize;
                    this.folderElementCount++;
                }
            }
        }
    }
}
