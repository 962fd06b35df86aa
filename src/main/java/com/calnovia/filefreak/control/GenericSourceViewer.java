package com.calnovia.filefreak.control;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.Bullet;
import org.eclipse.swt.custom.LineStyleEvent;
import org.eclipse.swt.custom.ST;
import org.eclipse.swt.custom.StyleRange;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.GlyphMetrics;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.wb.swt.SWTResourceManager;

/**
 * StyledText for source and plain text with a line-number gutter, keyword highlighting and, when
 * enabled, keyword completion on Ctrl+Space. Read-only until setEditable(true).
 */
public class GenericSourceViewer {

	private StyledText text;
	private Set<String> keywords = new HashSet<>();
	private Color keywordColor;
	private Color gutterBackground;
	private Color gutterForeground;
	private int lineCount = 0;

	/**
	 * Must run before any other method, since the text widget is created here.
	 */
	public void BuildViewer(Composite parent, String[] keyWords, boolean enableCodeCompletion) {
		Composite baseComp = new Composite(parent, SWT.NONE);
		GridLayout layout = new GridLayout(1, false);
		layout.marginWidth = 0;
		layout.marginHeight = 0;
		baseComp.setLayout(layout);

		text = new StyledText(baseComp, SWT.BORDER | SWT.MULTI | SWT.V_SCROLL | SWT.H_SCROLL);
		text.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		text.setFont(SWTResourceManager.getFont("win32".equals(SWT.getPlatform()) ? "Consolas" : "Monospace", 10, SWT.NORMAL));
		text.setEditable(false);
		keywords = new HashSet<>(Arrays.asList(keyWords));
		setStyleCustom(1);

		text.addLineStyleListener(this::lineGetStyle);
		// The gutter width follows the digit count of the line count, so all lines are redrawn
		// when it changes.
		text.addModifyListener(e -> {
			if (lineCount != text.getLineCount()) {
				lineCount = text.getLineCount();
				text.redraw();
			}
		});

		if (enableCodeCompletion) {
			text.addVerifyKeyListener(e -> {
				if (e.character == ' ' && (e.stateMask & SWT.CTRL) != 0) {
					e.doit = false;
					showProposals();
				}
			});
		}
	}

	public String getText() {
		return text.getText();
	}

	public void setText(String value) {
		text.setText(value);
		text.setTopIndex(0);
	}

	public void setKeywords(String[] keyWords) {
		keywords = new HashSet<>(Arrays.asList(keyWords));
		text.redraw();
	}

	public void setEditable(boolean editable) {
		text.setEditable(editable);
	}

	/**
	 * 1 = black on white, 2 = white on dark gray, 3 = white on blue; anything else is 1.
	 */
	public void setStyleCustom(int style) {
		if (style == 2) {
			text.setForeground(SWTResourceManager.getColor(255, 255, 255));
			text.setBackground(SWTResourceManager.getColor(69, 69, 69));
			keywordColor = SWTResourceManager.getColor(255, 165, 0);
			gutterBackground = SWTResourceManager.getColor(55, 55, 55);
			gutterForeground = SWTResourceManager.getColor(170, 170, 170);
		} else if (style == 3) {
			text.setForeground(SWTResourceManager.getColor(255, 255, 255));
			text.setBackground(SWTResourceManager.getColor(0, 0, 255));
			keywordColor = SWTResourceManager.getColor(255, 255, 0);
			gutterBackground = SWTResourceManager.getColor(0, 0, 200);
			gutterForeground = SWTResourceManager.getColor(200, 200, 255);
		} else {
			text.setForeground(SWTResourceManager.getColor(0, 0, 0));
			text.setBackground(SWTResourceManager.getColor(255, 255, 255));
			keywordColor = SWTResourceManager.getColor(0, 0, 139);
			gutterBackground = SWTResourceManager.getColor(245, 245, 245);
			gutterForeground = SWTResourceManager.getColor(120, 120, 120);
		}
		text.redraw();
	}

	/**
	 * Numbers the line in the gutter and makes whole-word keywords bold. Upper-case keywords (SQL)
	 * match in any case.
	 */
	private void lineGetStyle(LineStyleEvent e) {
		e.bulletIndex = text.getLineAtOffset(e.lineOffset);
		StyleRange bulletStyle = new StyleRange();
		// Example: 99 lines give "100", so 3 * 10 + 1 = 31 pixels.
		bulletStyle.metrics = new GlyphMetrics(0, 0, Integer.toString(text.getLineCount() + 1).length() * 10 + 1);
		bulletStyle.background = gutterBackground;
		bulletStyle.foreground = gutterForeground;
		e.bullet = new Bullet(ST.BULLET_NUMBER, bulletStyle);

		List<StyleRange> styles = new ArrayList<>();
		String line = e.lineText;
		int i = 0;
		while (i < line.length()) {
			if (!isWordChar(line.charAt(i))) {
				i++;
				continue;
			}
			int start = i;
			while (i < line.length() && isWordChar(line.charAt(i))) {
				i++;
			}
			String word = line.substring(start, i);
			if (keywords.contains(word) || keywords.contains(word.toUpperCase())) {
				styles.add(new StyleRange(e.lineOffset + start, word.length(), keywordColor, null, SWT.BOLD));
			}
		}
		e.styles = styles.toArray(new StyleRange[0]);
	}

	private boolean isWordChar(char c) {
		return Character.isLetterOrDigit(c) || c == '_';
	}

	/**
	 * Lists the keywords that start with the word before the caret (upper-case keywords in any
	 * case). Enter or a double-click puts the chosen keyword in place of that word; Esc or leaving
	 * the list closes it.
	 */
	private void showProposals() {
		final int caret = text.getCaretOffset();
		int wordStart = caret;
		while (wordStart > 0 && isWordChar(text.getTextRange(wordStart - 1, 1).charAt(0))) {
			wordStart--;
		}
		final int start = wordStart;
		String prefix = text.getTextRange(start, caret - start);
		TreeSet<String> matches = new TreeSet<>();
		for (String keyword : keywords) {
			if ((keyword.startsWith(prefix) || keyword.startsWith(prefix.toUpperCase())) && !keyword.equals(prefix)) {
				matches.add(keyword);
			}
		}
		if (matches.isEmpty()) {
			return;
		}

		final Shell popup = new Shell(text.getShell(), SWT.ON_TOP | SWT.TOOL);
		popup.setLayout(new FillLayout());
		final org.eclipse.swt.widgets.List list = new org.eclipse.swt.widgets.List(popup, SWT.SINGLE | SWT.V_SCROLL);
		list.setItems(matches.toArray(new String[0]));
		list.select(0);
		list.addListener(SWT.DefaultSelection, e -> {
			String word = list.getSelection()[0];
			popup.dispose();
			text.replaceTextRange(start, caret - start, word);
			text.setCaretOffset(start + word.length());
			text.setFocus();
		});
		list.addListener(SWT.KeyDown, e -> {
			if (e.keyCode == SWT.ESC) {
				popup.dispose();
				text.setFocus();
			}
		});
		popup.addListener(SWT.Deactivate, e -> popup.dispose());

		Point location = text.toDisplay(text.getLocationAtOffset(caret));
		popup.setBounds(location.x, location.y + text.getLineHeight(), 200, 150);
		popup.open();
		list.setFocus();
	}
}
