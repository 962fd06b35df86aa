/*
 * Wraps a read-only StyledText with numbered lines to show source text, where whole lines can be
 * tinted as text is appended. BuildViewer must run first: it creates the base composite, the line
 * styler and the text widget, and every other method dereferences that widget. Line numbers come
 * from a bullet listener whose gutter widens with the digit count. A modify listener redraws when
 * the line count changes, so the numbers and the gutter stay current.
 */
package com.calnovia.filefreak.control;

import com.calnovia.filefreak.utils.LestLogger;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.Bullet;
import org.eclipse.swt.custom.LineStyleEvent;
import org.eclipse.swt.custom.LineStyleListener;
import org.eclipse.swt.custom.ST;
import org.eclipse.swt.custom.StyleRange;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.events.ControlEvent;
import org.eclipse.swt.events.ControlListener;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.MouseListener;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.GlyphMetrics;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.wb.swt.SWTResourceManager;

public class GenericSourceViewerCompare {
	private Composite baseComp;
	private StyledText text;
	private SourceLineStyler lineStyler;
	private FileDialog fileDialog;
	/**
	 * Line count seen at the last modify event. The modify listener compares against it to detect
	 * added or removed lines.
	 */
	private int lineCount = 0;

	/**
	 * Static, so keywords passed to one viewer replace them for every instance.
	 */
	private static String[] defaultProposals;
	private static String KEY_PRESS = "Ctrl+Space";
	
	private boolean enableCodeCompletion;
	
	/**
	 * Stores the completion flag and the keywords, then builds a single-column, margin-free
	 * composite that holds the text.
	 */
	public void BuildViewer(Composite shell, String[] keyWords, boolean enableCodeCompletion) {
		this.enableCodeCompletion = enableCodeCompletion;

		baseComp = new Composite(shell, SWT.NONE);

		defaultProposals = keyWords;

		lineStyler = new SourceLineStyler();

		GridLayout layout = new GridLayout();
		layout.marginWidth = 0;
		layout.marginHeight = 0;
		layout.numColumns = 1;
		baseComp.setLayout(layout);

		createStyledText();
	}

	public String getText() {
		return text.getText();
	}

	/**
	 * Removing the styler before adding it keeps lineStyler registered exactly once, however often
	 * setText is called.
	 */
	public void setText(String text) {
		this.text.removeLineStyleListener(lineStyler);
		this.text.addLineStyleListener(lineStyler);
		this.text.setText(text);
	}

	public StyledText getStyledTextControl() {
		return text;
	}

	/**
	 * Detaches the old styler and creates a new one without attaching it. The new one is attached
	 * on the next setText.
	 */
	public void setKeywords(String[] keywords) {
		defaultProposals = keywords;
		text.removeLineStyleListener(lineStyler);
		lineStyler = new SourceLineStyler();
	}

	private void createStyledText() {
		text = new StyledText(baseComp, SWT.BORDER | SWT.MULTI | SWT.V_SCROLL | SWT.H_SCROLL);
		GridData spec = new GridData();
		spec.horizontalAlignment = SWT.FILL;
		spec.grabExcessHorizontalSpace = true;
		spec.verticalAlignment = SWT.FILL;
		spec.grabExcessVerticalSpace = true;
		text.setLayoutData(spec);
		text.addLineStyleListener(lineStyler);
		text.setFont(SWTResourceManager.getFont("Consolas", 10, SWT.NORMAL));
		Display.getDefault().getSystemColor(SWT.COLOR_GRAY);
		text.setBackground(SWTResourceManager.getColor(255, 255, 255));
		// Line numbers are drawn as numbered bullets in a gutter sized to the digit count
		text.addLineStyleListener(new LineStyleListener() {
			public void lineGetStyle(LineStyleEvent e) {
				// Using the line index as bulletIndex ties each number to the line's position
				// instead of to a running bullet count.
				e.bulletIndex = text.getLineAtOffset(e.lineOffset);

				StyleRange style = new StyleRange();
				// The gutter is 10 pixels per digit of the line count plus one, plus 1 pixel. With
				// 99 lines, "100" has three digits, giving 31 pixels.
				style.metrics = new GlyphMetrics(0, 0, Integer.toString(text.getLineCount() + 1).length() * 10 + 1);
				style.background = SWTResourceManager.getColor(245, 245, 245);
				e.bullet = new Bullet(ST.BULLET_NUMBER, style);
			}
		});
		
		text.addControlListener(new ControlListener() {
			public void controlMoved(ControlEvent e) {
			}

			public void controlResized(ControlEvent e) {
			}
		});
		text.addModifyListener(new ModifyListener() {
			public void modifyText(ModifyEvent e) {
				// Only a change in line count forces a redraw and layout, because that is when
				// numbering and gutter width can change. Edits within a line skip it.
				if (lineCount != text.getLineCount()) {
					text.redraw();
					text.layout();
					lineCount = text.getLineCount();
				}
			}
		});
		text.addMouseListener(new MouseListener() {
			
			@Override
			public void mouseUp(MouseEvent e) {
			}
			
			@Override
			public void mouseDown(MouseEvent e) {
			}
			
			@Override
			public void mouseDoubleClick(MouseEvent e) {
			}
		});

		// Blocks user edits only. appendText and setText still change the content from code.
		text.setEditable(false);
	}

	public void appendText(String textToAdd, Color foreColor) {
		try {
			int pre = text.getLineCount() - 1;
			
			text.append(textToAdd);
			
			if (textToAdd.equals("\n")) {
				text.setLineBackground(pre, 1, foreColor);
			}
				
		} catch (Exception err) {
			LestLogger.getInstance().writeLog(err);
		}
	}

	/**
	 * Leaves each event unchanged, so it adds no styling. Line numbers come from the separate
	 * bullet listener.
	 */
	class SourceLineStyler implements LineStyleListener {

		@Override
		public void lineGetStyle(LineStyleEvent event) {
		}
	}
}
