package com.calnovia.filefreak.utils;

import com.calnovia.filefreak.control.IUpdateInterface;
import com.calnovia.filefreak.filemng.FileActionCoordinator;
import com.calnovia.filefreak.model.LestFileAdapter;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.swt.dnd.DND;
import org.eclipse.swt.dnd.DragSourceEvent;
import org.eclipse.swt.dnd.DragSourceListener;
import org.eclipse.swt.dnd.DropTargetEvent;
import org.eclipse.swt.dnd.DropTargetListener;
import org.eclipse.swt.dnd.FileTransfer;

/**
 * Drag source and drop target of a file view (grid, gallery or tree). The dragged entries are the
 * view's selection, and a drop is handed to FileActionCoordinator.completeDropAction.
 */
public class LestDragAndDropSupport implements DragSourceListener, DropTargetListener {

	private IUpdateInterface view;
	private List<String> dragPaths = new ArrayList<String>();

	public LestDragAndDropSupport(IUpdateInterface view) {
		this.view = view;
	}

	/**
	 * Parent "[..]" entries are never dragged; with nothing else selected the drag does not start.
	 */
	@Override
	public void dragStart(DragSourceEvent e) {
		try {
			dragPaths.clear();
			for (LestFileAdapter lfa : view.getSelectedObjects(false)) {
				if (!lfa.isParent()) {
					dragPaths.add(lfa.getPath());
				}
			}
			e.doit = dragPaths.size() > 0;
			FileActionCoordinator.getInstance().dndInProgress = e.doit;
		} catch (Exception err) {
			e.doit = false;
			LestLogger.getInstance().writeLog(err);
		}
	}

	@Override
	public void dragSetData(DragSourceEvent e) {
		if (FileTransfer.getInstance().isSupportedType(e.dataType)) {
			e.data = dragPaths.toArray(new String[dragPaths.size()]);
		}
	}

	@Override
	public void dragFinished(DragSourceEvent e) {
		FileActionCoordinator.getInstance().dndInProgress = false;
	}

	@Override
	public void dragEnter(DropTargetEvent e) {
		if (e.detail == DND.DROP_DEFAULT || e.detail == DND.DROP_NONE) {
			e.detail = (e.operations & DND.DROP_COPY) != 0 ? DND.DROP_COPY : DND.DROP_NONE;
		}
	}

	@Override
	public void dragLeave(DropTargetEvent e) {
	}

	@Override
	public void dragOperationChanged(DropTargetEvent e) {
		dragEnter(e);
	}

	@Override
	public void dragOver(DropTargetEvent e) {
		e.feedback = DND.FEEDBACK_SELECT | DND.FEEDBACK_SCROLL | DND.FEEDBACK_EXPAND;
	}

	@Override
	public void dropAccept(DropTargetEvent e) {
	}

	/**
	 * The target is the entry under the pointer (x and y are display coordinates), or the open
	 * folder over empty space. Tree nodes that are not folders take no drop.
	 */
	@Override
	public void drop(DropTargetEvent e) {
		try {
			if (e.data != null) {
				String[] paths = (String[]) e.data;
				Object target = view.getItemForLocation(e.x, e.y, true);
				LestFileAdapter lfaDest = null;
				if (target == null) {
					lfaDest = view.getOpenFolder();
				} else if (target instanceof LestFileAdapter) {
					lfaDest = (LestFileAdapter) target;
				}
				if (lfaDest != null) {
					FileActionCoordinator.getInstance().completeDropAction(paths, lfaDest, lfaDest.isParent() ? view.getOpenFolder() : null, view);
				}
			}
		} catch (Exception err) {
			LestLogger.getInstance().writeLog(err);
		}
		FileActionCoordinator.getInstance().dndInProgress = false;
	}
}
