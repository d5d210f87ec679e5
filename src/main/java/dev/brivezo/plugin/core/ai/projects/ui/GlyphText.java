package dev.brivezo.plugin.core.ai.projects.ui;

/** Text paired with a glyph; {@code toString} yields only the text. */
public record GlyphText(String glyph, String text) {
	@Override
	public String toString() {
		return text == null ? "" : text;
	}
}
