/*
 * Shows a modal note editor with a styled text area for the note body, a caption field, two colour
 * swatches, four preset themes and a toolbar for zoom, line numbers, word wrap and keyword search.
 * The caller fills the public fields noteString, noteCaption, backgroundColor and textColor, then
 * calls open. Open builds the widgets, centres the shell, copies those fields into the widgets and
 * runs the event loop until the shell is disposed. On OK, or Enter in the caption, checkInput
 * copies the widget values back into the same fields and result becomes SWT.OK; otherwise result
 * stays null. Search highlights and line numbers are not stored in the text; a line style listener
 * computes them from the keyword and showNumbers fields each time a line is drawn.
 */
package com.calnovia.filefreak.vdesktop;

import com.calnovia.filefreak.FileFreakApplication;
import com.calnovia.filefreak.utils.LestLogger;

import java.util.LinkedList;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.Bullet;
import org.eclipse.swt.custom.ExtendedModifyEvent;
import org.eclipse.swt.custom.ExtendedModifyListener;
import org.eclipse.swt.custom.LineStyleEvent;
import org.eclipse.swt.custom.LineStyleListener;
import org.eclipse.swt.custom.ST;
import org.eclipse.swt.custom.StyleRange;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.events.KeyAdapter;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.FontData;
import org.eclipse.swt.graphics.GlyphMetrics;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.layout.RowData;
import org.eclipse.swt.layout.RowLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.ColorDialog;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Dialog;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.wb.swt.SWTResourceManager;

public class VDeskNoteDialog extends Dialog
{

	/**
	 * Null until OK or Enter in the caption passes checkInput, which sets it to SWT.OK; open
	 * returns it after the shell is disposed.
	 */
	protected Object result;

	protected Shell shlNoteDialog;

	private StyledText text;

	/**
	 * Note body passed in and out: setupData copies it into the text area, and checkInput
	 * overwrites it only when the body is not blank.
	 */
	public String noteString;

	/**
	 * Caption passed in and out; checkInput stores an empty string when the caption is blank or
	 * whitespace only.
	 */
	public String noteCaption;

	/**
	 * Set to 1 to 4 by the four theme labels; choosing a colour in a colour dialog leaves it
	 * unchanged.
	 */
	public int colorTheme = 1;

	private Text text_1;

	private Label lblTextColor;

	private Label lblBackColor;

	/**
	 * Background colour passed in and out; a theme, the colour dialog or, on confirm when still
	 * null, the swatch label sets it.
	 */
	public Color backgroundColor;

	/**
	 * Text colour passed in and out, set the same way as backgroundColor but through the text
	 * colour swatch.
	 */
	public Color textColor;

	private Text textSearch;

	/**
	 * Bullet style that the line style listener rebuilds for every line while numbering is on.
	 */
	private StyleRange style;

	/**
	 * Read by the line style listener to decide whether each line gets a numbered bullet.
	 */
	private boolean showNumbers = false;

	/**
	 * Background and foreground of the line number gutter.
	 */
	private Color backgroundNumberColor = new Color(Display.getDefault(), new RGB(240, 240, 240));

	private Color foregroundColor = new Color(Display.getDefault(), new RGB(0, 0, 0));

	/**
	 * Current search term; null or empty means no highlighting. It changes only on Enter or a
	 * click on the search icon, not on every keystroke.
	 */
	private String keyword;

	/**
	 * Font created by the zoom icons and owned by this dialog; each zoom step disposes the
	 * previous one, and open disposes the last one after the event loop ends.
	 */
	private Font zoomFont;

	/**
	 * Create the dialog.
	 * 
	 * @param parent
	 * @param style
	 */
	public VDeskNoteDialog (Shell parent, int style)
	{
		super(parent, style);
		setText("SWT Dialog");
	}

	/**
	 * Open the dialog.
	 * 
	 * @return the result
	 */
	public Object open ()
	{
		// Order matters: setupPosition needs the size that createContents sets, and setupData
		// writes into widgets that createContents creates.
		createContents();
		setupPosition();
		setupData();

		shlNoteDialog.open();
		shlNoteDialog.layout();
		Display display = getParent().getDisplay();
		// Blocks the caller until OK, Cancel or the window's close button disposes the shell.
		while (!shlNoteDialog.isDisposed())
		{
			if (!display.readAndDispatch())
				display.sleep();
		}
		// Disposed only here, after the text widget is gone, so the widget never draws with a
		// disposed font.
		if (zoomFont != null)
		{
			zoomFont.dispose();
			zoomFont = null;
		}
		return result;
	}

	/**
	 * Centres the dialog over the active shell. Example: an active shell at x 100 with width 1000
	 * and a dialog width of 594 give x = 100 + (1000 - 594) / 2 = 303. If no shell is active, the
	 * call on null throws, the error is logged and the dialog keeps its default position.
	 */
	private void setupPosition ()
	{
		try
		{
			Shell primary = Display.getDefault().getActiveShell();
			Rectangle bounds = primary.getBounds();
			Rectangle rect = shlNoteDialog.getBounds();

			int x = bounds.x + (bounds.width - rect.width) / 2;
			int y = bounds.y + (bounds.height - rect.height) / 2;

			shlNoteDialog.setLocation(x, y);
		}
		catch (Exception err)
		{
			LestLogger.getInstance().writeLog(err);
		}
	}

	/**
	 * Create contents of the dialog.
	 */
	private void createContents ()
	{
		shlNoteDialog = new Shell(getParent(), SWT.SHELL_TRIM);
		shlNoteDialog.setSize(594, 574);
		shlNoteDialog.setText("Note Dialog");
		// Four columns: full-width rows span all four, and the colour row puts one label or swatch
		// in each column.
		shlNoteDialog.setLayout(new GridLayout(4, false));
		shlNoteDialog.setImage(SWTResourceManager.getImage(FileFreakApplication.class, "/images_toolbar/vdesktool_note.png"));

		RED = new Color(shlNoteDialog.getDisplay(), new RGB(255, 0, 0));

		Label lblNewLabel = new Label(shlNoteDialog, SWT.NONE);
		lblNewLabel.setText("Note:");

		Composite composite_2 = new Composite(shlNoteDialog, SWT.NONE);
		RowLayout rl_composite_2 = new RowLayout(SWT.HORIZONTAL);
		rl_composite_2.spacing = 0;
		rl_composite_2.marginTop = 0;
		rl_composite_2.marginRight = 0;
		rl_composite_2.marginLeft = 0;
		rl_composite_2.marginBottom = 0;
		composite_2.setLayout(rl_composite_2);
		// The toolbar row spans the three columns to the right of the Note label and is pushed to
		// the right edge.
		composite_2.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, true, false, 3, 1));

		Label lblNewLabelIncrease = new Label(composite_2, SWT.NONE);
		lblNewLabelIncrease.addMouseListener(new MouseAdapter()
		{

			@Override
			public void mouseUp (MouseEvent e)
			{
				Font current = text.getFont();
				FontData[] fd = current.getFontData();

				// Grows by 2 points only while below 24, so the size stops at 24 or 25 depending
				// on the start; 22 becomes 24, and after that clicks do nothing. Only the first
				// FontData entry is used.
				if (fd[0].getHeight() < 24)
				{
					Font font = new Font(shlNoteDialog.getDisplay(), fd[0].getName(), fd[0].getHeight() + 2, fd[0].getStyle());
					text.setFont(font);
					// The new font is set on the widget before the old zoom font is disposed, so
					// the widget never holds a disposed font; the widget's original font is never
					// stored in zoomFont and is not disposed here.
					if (zoomFont != null)
						zoomFont.dispose();
					zoomFont = font;
					text.layout();
				}
			}
		});
		lblNewLabelIncrease.setText("New Label");
		lblNewLabelIncrease.setImage(SWTResourceManager.getImage(FileFreakApplication.class, "/images_toolbar/previewtool_zoom-in.png"));

		Label label_3 = new Label(composite_2, SWT.NONE);
		label_3.setText("   ");

		Label lblNewLabelDecrease = new Label(composite_2, SWT.NONE);
		lblNewLabelDecrease.addMouseListener(new MouseAdapter()
		{

			@Override
			public void mouseUp (MouseEvent e)
			{
				Font current = text.getFont();
				FontData[] fd = current.getFontData();

				// Shrinks by 2 only while above 7, so 9 becomes 7 and 8 becomes 6, and then it
				// stops.
				if (fd[0].getHeight() > 7)
				{
					Font font = new Font(shlNoteDialog.getDisplay(), fd[0].getName(), fd[0].getHeight() - 2, fd[0].getStyle());
					text.setFont(font);
					if (zoomFont != null)
						zoomFont.dispose();
					zoomFont = font;
					text.layout();
				}
			}
		});
		lblNewLabelDecrease.setText("New Label");
		lblNewLabelDecrease.setImage(SWTResourceManager.getImage(FileFreakApplication.class, "/images_toolbar/previewtool_zoom-out.png"));

		Label label = new Label(composite_2, SWT.NONE);
		label.setText("   ");

		Label lblNewLabelNumbers = new Label(composite_2, SWT.NONE);
		lblNewLabelNumbers.addMouseListener(new MouseAdapter()
		{

			@Override
			public void mouseUp (MouseEvent e)
			{
				// Only flips the flag; the redraw makes the line style listener add or drop the
				// number bullets.
				showNumbers = !showNumbers;
				text.redraw();
				text.layout();
			}
		});
		lblNewLabelNumbers.setImage(SWTResourceManager.getImage(FileFreakApplication.class, "/images_toolbar/previewtool_zoom-original.png"));

		Label label_11 = new Label(composite_2, SWT.NONE);
		label_11.setText("   ");

		Label lblNewLabelWrap = new Label(composite_2, SWT.NONE);
		lblNewLabelWrap.addMouseListener(new MouseAdapter()
		{

			@Override
			public void mouseUp (MouseEvent e)
			{
				text.setWordWrap(!text.getWordWrap());

				// Scroll bars stay visible only while wrapping is off, when long lines need
				// horizontal scrolling.
				if (text.getWordWrap())
				{
					text.setAlwaysShowScrollBars(false);
				}
				else
				{
					text.setAlwaysShowScrollBars(true);
				}

				text.redraw();
				text.layout();
				shlNoteDialog.layout();
			}
		});
		lblNewLabelWrap.setImage(SWTResourceManager.getImage(FileFreakApplication.class, "/images_toolbar/previewtool_zoom-fit.png"));
		lblNewLabelWrap.setToolTipText("Wrap text");

		Label label_1 = new Label(composite_2, SWT.NONE);
		label_1.setText("   ");

		textSearch = new Text(composite_2, SWT.NONE);
		textSearch.addKeyListener(new KeyAdapter()
		{

			@Override
			public void keyReleased (KeyEvent e)
			{

				// The keyword is taken only on Enter, so typing alone does not change the
				// highlights.
				if (e.keyCode == SWT.CR)
				{
					keyword = textSearch.getText();
					// The redraw reruns lineGetStyle for the visible lines, which is what applies
					// the new highlights.
					text.redraw();
				}
			}
		});
		textSearch.setLayoutData(new RowData(150, 16));

		Label lblNewLabelSearch = new Label(composite_2, SWT.NONE);
		lblNewLabelSearch.addMouseListener(new MouseAdapter()
		{

			@Override
			public void mouseUp (MouseEvent e)
			{
				// Same effect as pressing Enter in the search field.
				keyword = textSearch.getText();
				text.redraw();
			}
		});
		lblNewLabelSearch.setImage(SWTResourceManager.getImage(FileFreakApplication.class, "/images_toolbar/toolicon_search.png"));

		Label label_2 = new Label(composite_2, SWT.NONE);
		label_2.setText("      ");

		text = new StyledText(shlNoteDialog, SWT.MULTI | SWT.H_SCROLL | SWT.V_SCROLL | SWT.FLAT);
		text.setForeground(SWTResourceManager.getColor(SWT.COLOR_BLACK));
		text.setBackground(SWTResourceManager.getColor(SWT.COLOR_INFO_BACKGROUND));

		GridData gd_text = new GridData(SWT.FILL, SWT.FILL, true, true, 4, 1);
		gd_text.heightHint = 143;
		text.setLayoutData(gd_text);

		text.addKeyListener(new KeyAdapter()
		{

			@Override
			public void keyReleased (KeyEvent e)
			{

				// Fires only when Ctrl is the sole modifier, because stateMask is compared for
				// equality.
				if (e.stateMask == SWT.CTRL && e.keyCode == 97)
				{
					text.setSelectionRange(0, text.getText().length()); // select
																		// all
				}
			}
		});

		text.addLineStyleListener(new LineStyleListener()
		{

			@Override
			public void lineGetStyle (LineStyleEvent event)
			{

				if (showNumbers)
				{
					// Ties the bullet's number to the line index, so numbering follows the line's
					// position in the document rather than the order in which lines are painted.
					event.bulletIndex = text.getLineAtOffset(event.lineOffset);
					style = new StyleRange();
					// Gutter width is 10 pixels per digit of lineCount + 1, plus 1; for 99 lines,
					// "100" has 3 digits, which gives 31 pixels.
					style.metrics = new GlyphMetrics(0, 0, Integer.toString(text.getLineCount() + 1).length() * 10 + 1);
					style.background = backgroundNumberColor;
					style.foreground = foregroundColor;
					event.bullet = new Bullet(ST.BULLET_NUMBER, style);
				}

				// With no keyword, the empty array gives this line no highlight ranges.
				if (keyword == null || keyword.length() == 0)
				{
					event.styles = new StyleRange[0];
					return;
				}

				String line = event.lineText;
				int cursor = -1;
				LinkedList list = new LinkedList();
				// Case-insensitive search over the upper-cased line; starting each search at
				// cursor + 1 also finds overlapping matches, so keyword "aa" in "aaa" gives hits
				// at 0 and 1.
				while ((cursor = (line.toUpperCase().indexOf(keyword.toUpperCase(), cursor + 1))) >= 0)
				{
					// Style ranges use document offsets, hence the line's start offset added to
					// the position within the line.
					list.add(getHighlightStyle(event.lineOffset + cursor, keyword.length()));
				}
				event.styles = (StyleRange[]) list.toArray(new StyleRange[list.size()]);
			}
		});

		text.addExtendedModifyListener(new ExtendedModifyListener()
		{

			@Override
			public void modifyText (ExtendedModifyEvent e)
			{
			}
		});

		Label lblCaption = new Label(shlNoteDialog, SWT.NONE);
		lblCaption.setText("Caption:");

		new Label(shlNoteDialog, SWT.NONE);
		new Label(shlNoteDialog, SWT.NONE);
		new Label(shlNoteDialog, SWT.NONE);

		text_1 = new Text(shlNoteDialog, SWT.FLAT);
		text_1.addKeyListener(new KeyAdapter()
		{

			@Override
			public void keyPressed (KeyEvent e)
			{

				// Enter in the caption acts like OK: it validates, and it closes the dialog only
				// when checkInput succeeds.
				if (e.keyCode == SWT.CR)
				{
					if (checkInput())
					{
						result = SWT.OK;
						shlNoteDialog.close();
					}
				}
			}
		});
		text_1.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 4, 1));

		Label lblNewLabel_2 = new Label(shlNoteDialog, SWT.NONE);
		lblNewLabel_2.setText("Background Color:");

		lblBackColor = new Label(shlNoteDialog, SWT.NONE);
		GridData gd_lblBackColor = new GridData(SWT.LEFT, SWT.CENTER, false, false, 1, 1);
		gd_lblBackColor.widthHint = 100;
		lblBackColor.setLayoutData(gd_lblBackColor);
		lblBackColor.addMouseListener(new MouseAdapter()
		{

			@Override
			public void mouseDown (MouseEvent e)
			{
				// Opens a colour picker that updates the field, the swatch and the text area
				// together.
				openBackgroundColorDialog();
			}
		});
		lblBackColor.setBackground(SWTResourceManager.getColor(SWT.COLOR_INFO_BACKGROUND));

		Label lblNewLabel_3 = new Label(shlNoteDialog, SWT.NONE);
		lblNewLabel_3.setText("Text Color:");

		lblTextColor = new Label(shlNoteDialog, SWT.NONE);
		GridData gd_lblTextColor = new GridData(SWT.LEFT, SWT.CENTER, false, false, 1, 1);
		gd_lblTextColor.widthHint = 100;
		lblTextColor.setLayoutData(gd_lblTextColor);
		lblTextColor.addMouseListener(new MouseAdapter()
		{

			@Override
			public void mouseDown (MouseEvent e)
			{
				openForegroundColorDialog();
			}
		});
		// The default swatch colours match the text area's initial colours, so checkInput reads
		// matching values if nothing is picked.
		lblTextColor.setBackground(SWTResourceManager.getColor(SWT.COLOR_BLACK));

		Composite composite_1 = new Composite(shlNoteDialog, SWT.NONE);
		composite_1.setLayout(new RowLayout(SWT.HORIZONTAL));
		composite_1.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, true, false, 4, 1));

		Label lblNewLabel_1 = new Label(composite_1, SWT.NONE);
		lblNewLabel_1.addMouseListener(new MouseAdapter()
		{

			@Override
			public void mouseDown (MouseEvent e)
			{
				// Each theme label updates three things in step: the text area, the colour fields
				// handed back to the caller and the two swatches. The colours come from
				// SWTResourceManager and are not created here.
				colorTheme = 1;
				text.setBackground(SWTResourceManager.getColor(SWT.COLOR_WHITE));
				text.setForeground(SWTResourceManager.getColor(SWT.COLOR_BLACK));
				backgroundColor = SWTResourceManager.getColor(SWT.COLOR_WHITE);
				lblBackColor.setBackground(backgroundColor);
				textColor = SWTResourceManager.getColor(SWT.COLOR_BLACK);
				lblTextColor.setBackground(textColor);
			}
		});
		lblNewLabel_1.setBackground(SWTResourceManager.getColor(SWT.COLOR_WHITE));
		lblNewLabel_1.setAlignment(SWT.CENTER);
		lblNewLabel_1.setLayoutData(new RowData(100, SWT.DEFAULT));
		lblNewLabel_1.setText("Theme 1");

		Label lblTheme = new Label(composite_1, SWT.NONE);
		lblTheme.setAlignment(SWT.CENTER);
		lblTheme.setLayoutData(new RowData(100, SWT.DEFAULT));
		lblTheme.addMouseListener(new MouseAdapter()
		{

			@Override
			public void mouseDown (MouseEvent e)
			{
				// Theme 2 matches the colours the text area starts with.
				colorTheme = 2;
				text.setBackground(SWTResourceManager.getColor(SWT.COLOR_INFO_BACKGROUND));
				text.setForeground(SWTResourceManager.getColor(SWT.COLOR_BLACK));
				backgroundColor = SWTResourceManager.getColor(SWT.COLOR_INFO_BACKGROUND);
				lblBackColor.setBackground(backgroundColor);
				textColor = SWTResourceManager.getColor(SWT.COLOR_BLACK);
				lblTextColor.setBackground(textColor);
			}
		});
		lblTheme.setBackground(SWTResourceManager.getColor(SWT.COLOR_INFO_BACKGROUND));
		lblTheme.setText("Theme 2");

		Label lblTheme_1 = new Label(composite_1, SWT.NONE);
		lblTheme_1.setAlignment(SWT.CENTER);
		lblTheme_1.setLayoutData(new RowData(100, SWT.DEFAULT));
		lblTheme_1.addMouseListener(new MouseAdapter()
		{

			@Override
			public void mouseDown (MouseEvent e)
			{
				colorTheme = 3;
				text.setBackground(SWTResourceManager.getColor(SWT.COLOR_WIDGET_DARK_SHADOW));
				text.setForeground(SWTResourceManager.getColor(SWT.COLOR_WHITE));
				backgroundColor = SWTResourceManager.getColor(SWT.COLOR_WIDGET_DARK_SHADOW);
				lblBackColor.setBackground(backgroundColor);
				textColor = SWTResourceManager.getColor(SWT.COLOR_WHITE);
				lblTextColor.setBackground(textColor);
			}
		});
		lblTheme_1.setForeground(SWTResourceManager.getColor(255, 255, 255));
		lblTheme_1.setBackground(SWTResourceManager.getColor(SWT.COLOR_WIDGET_DARK_SHADOW));
		lblTheme_1.setText("Theme 3");

		Label lblTheme_2 = new Label(composite_1, SWT.NONE);
		lblTheme_2.setAlignment(SWT.CENTER);
		lblTheme_2.setLayoutData(new RowData(100, SWT.DEFAULT));
		lblTheme_2.addMouseListener(new MouseAdapter()
		{

			@Override
			public void mouseDown (MouseEvent e)
			{
				colorTheme = 4;
				text.setBackground(SWTResourceManager.getColor(SWT.COLOR_BLACK));
				text.setForeground(SWTResourceManager.getColor(SWT.COLOR_YELLOW));
				backgroundColor = SWTResourceManager.getColor(SWT.COLOR_BLACK);
				lblBackColor.setBackground(backgroundColor);
				textColor = SWTResourceManager.getColor(SWT.COLOR_YELLOW);
				lblTextColor.setBackground(textColor);
			}
		});
		lblTheme_2.setForeground(SWTResourceManager.getColor(SWT.COLOR_YELLOW));
		lblTheme_2.setBackground(SWTResourceManager.getColor(SWT.COLOR_BLACK));
		lblTheme_2.setText("Theme 4");

		Composite composite = new Composite(shlNoteDialog, SWT.NONE);
		composite.setLayout(new RowLayout(SWT.HORIZONTAL));
		composite.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, true, false, 4, 1));

		Button btnNewButton = new Button(composite, SWT.NONE);
		btnNewButton.addSelectionListener(new SelectionAdapter()
		{

			@Override
			public void widgetSelected (SelectionEvent e)
			{
				// When validation fails, the dialog stays open and result stays null.
				if (checkInput())
				{
					result = SWT.OK;
					shlNoteDialog.close();
				}
			}
		});
		btnNewButton.setLayoutData(new RowData(100, SWT.DEFAULT));
		btnNewButton.setText("OK");

		Button btnNewButton_1 = new Button(composite, SWT.NONE);
		btnNewButton_1.addSelectionListener(new SelectionAdapter()
		{

			@Override
			public void widgetSelected (SelectionEvent e)
			{
				// Closes without setting result, so open returns null.
				shlNoteDialog.close();
			}
		});
		btnNewButton_1.setLayoutData(new RowData(100, SWT.DEFAULT));
		btnNewButton_1.setText("Cancel");

	}

	/**
	 * Builds one white-on-blue search highlight for the given document range; system colours
	 * belong to the display and are not disposed here.
	 */
	private StyleRange getHighlightStyle (int startOffset, int length)
	{
		StyleRange styleRange = new StyleRange();
		styleRange.start = startOffset;
		styleRange.length = length;
		styleRange.background = shlNoteDialog.getDisplay().getSystemColor(SWT.COLOR_BLUE);
		styleRange.foreground = shlNoteDialog.getDisplay().getSystemColor(SWT.COLOR_WHITE);
		return styleRange;
	}

	/**
	 * Toggles one attribute over the selection, one character at a time: 1 bold, 2 italic, 3
	 * underline, 4 strikeout; any other value writes each character's style back unchanged. The
	 * range already at each offset is cloned, so the character's other attributes survive.
	 */
	void setStyle (int action)
	{
		Point sel = text.getSelectionRange();
		// A selection of length 0 changes nothing.
		if (sel == null || sel.y == 0)
		{
			return;
		}

		StyleRange range;
		StyleRange style;
		for (int i = sel.x; i < sel.x + sel.y; i++)
		{
			range = text.getStyleRangeAtOffset(i);
			if (range != null)
			{
				style = (StyleRange) range.clone();
				style.start = i;
				style.length = 1;
			}
			else
			{
				// A character with no style starts out normal. Action 1 then makes it bold,
				// and action 2 makes it italic.
				style = new StyleRange(i, 1, null, null, SWT.NORMAL);
			}

			if (action == 1)
			{
				// XOR flips only the bold bit; BOLD | ITALIC becomes ITALIC, and NORMAL becomes
				// BOLD.
				style.fontStyle ^= SWT.BOLD;
			}
			else if (action == 2)
			{
				style.fontStyle ^= SWT.ITALIC;
			}
			else if (action == 3)
			{
				style.underline = !style.underline;
			}
			else if (action == 4)
			{
				style.strikeout = !style.strikeout;
			}

			text.setStyleRange(style);
		}

		// Collapses the selection to its end, so the caret sits after the styled text.
		text.setSelectionRange(sel.x + sel.y, 0);
		text.redraw();
		text.layout();
	}

	/**
	 * Sets the foreground of each selected character and keeps its other style attributes by
	 * cloning the existing range; unlike setStyle, it does not redraw afterwards.
	 */
	void fgColor (Color fg)
	{
		Point sel = text.getSelectionRange();
		if (sel == null || sel.y == 0)
			return;

		StyleRange range;
		StyleRange style;
		for (int i = sel.x; i < sel.x + sel.y; i++)
		{
			range = text.getStyleRangeAtOffset(i);
			if (range != null)
			{
				style = (StyleRange) range.clone();
				style.start = i;
				style.length = 1;
				style.foreground = fg;
			}
			else
			{
				// An unstyled character gets a new one-character range that sets only the
				// foreground.
				style = new StyleRange(i, 1, fg, null, SWT.NORMAL);
			}
			text.setStyleRange(style);
		}
		text.setSelectionRange(sel.x + sel.y, 0);
	}

	/**
	 * Validates the input and copies the widget values into the public fields; returns false only
	 * when the note body is blank.
	 */
	private boolean checkInput ()
	{
		boolean res = true;
		try
		{
			// Whitespace-only text counts as empty, and noteString then keeps its previous value.
			if (text.getText() == null || text.getText().trim().equals(""))
			{
				MessageBox message = new MessageBox(shlNoteDialog, SWT.ICON_WARNING | SWT.YES);
				message.setMessage("Note is mandatory field !");
				message.open();
				res = false;
			}
			else
			{
				noteString = text.getText();
			}

			// Caption and colours are copied even after the note check has failed, because that
			// check does not return early.
			if (text_1.getText() == null || text_1.getText().trim().equals(""))
			{
				noteCaption = "";
			}
			else
			{
				noteCaption = text_1.getText();
			}

			// Falls back to the swatch colour when neither a theme nor the colour dialog set one,
			// so the caller gets the colour that was shown.
			if (backgroundColor == null)
			{
				backgroundColor = lblBackColor.getBackground();
			}

			if (textColor == null)
			{
				textColor = lblTextColor.getBackground();
			}

		}
		catch (Exception err)
		{
			// The exception is logged, and res is returned as it stood at that point.
			LestLogger.getInstance().writeLog(err);
		}
		return res;
	}

	/**
	 * Copies the caller-supplied fields into the widgets; a null field leaves the default that
	 * createContents set.
	 */
	private void setupData ()
	{
		try
		{
			if (noteString != null)
			{
				text.setText(noteString);
			}

			if (noteCaption != null)
			{
				text_1.setText(noteCaption);
			}

			if (backgroundColor != null)
			{
				lblBackColor.setBackground(backgroundColor);
				text.setBackground(backgroundColor);
			}

			if (textColor != null)
			{
				lblTextColor.setBackground(textColor);
				text.setForeground(textColor);
			}

		}
		catch (Exception err)
		{
			LestLogger.getInstance().writeLog(err);
		}
	}

	/**
	 * Opens a colour picker preset to white; cancelling returns null and changes nothing. A chosen
	 * colour is stored in backgroundColor and applied to the swatch and the text area at once.
	 */
	private void openBackgroundColorDialog ()
	{
		try
		{
			// create and open a color dialog
			ColorDialog cd = new ColorDialog(shlNoteDialog);
			cd.setText("Choose Background Color");
			cd.setRGB(new RGB(255, 255, 255));
			RGB newColor = cd.open();

			if (newColor != null)
			{
				backgroundColor = new Color(Display.getDefault(), newColor);
				lblBackColor.setBackground(backgroundColor);
				text.setBackground(backgroundColor);
			}

		}
		catch (Exception err)
		{
			LestLogger.getInstance().writeLog(err);
		}
	}

	/**
	 * Same flow as the background picker, applied to textColor, its swatch and the text area's
	 * foreground.
	 */
	private void openForegroundColorDialog ()
	{
		try
		{

			// create and open a color dialog
			ColorDialog cd = new ColorDialog(shlNoteDialog);
			cd.setText("Choose Text Color");
			cd.setRGB(new RGB(255, 255, 255));
			RGB newColor = cd.open();

			if (newColor != null)
			{
				textColor = new Color(Display.getDefault(), newColor);
				lblTextColor.setBackground(textColor);
				text.setForeground(textColor);
			}

		}
		catch (Exception err)
		{
			LestLogger.getInstance().writeLog(err);
		}

	}

	Color RED = null;
}
