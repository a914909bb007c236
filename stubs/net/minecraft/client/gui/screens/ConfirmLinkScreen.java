// Stand-in for the game host (Minecraft 1.20.1 / Forge 47): a plain replacement written from the mod's calls, not the game's code.
package net.minecraft.client.gui.screens;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.Button;
import net.minecraft.network.chat.Component;

/** Asks before a link opens: "Open" hands the link to the system, "Cancel" goes back. */
public class ConfirmLinkScreen extends Screen {
    private final String url;
    private final Screen parent;
    private boolean accepted;

    ConfirmLinkScreen(String url, Screen parent) {
        super(Component.m_237113_("Open link?"));
        this.url = url;
        this.parent = parent;
    }

    /**
     * The trusted flag is ignored here; in the game it picks the screen's warning text.
     */
    public static void m_274480_(String url, Screen parent, boolean trusted) {
        Minecraft.m_91087_().m_91152_(new ConfirmLinkScreen(url, parent));
    }

    @Override
    protected void m_7856_() {
        m_142416_(Button.m_253074_(Component.m_237113_("Open"), b -> {
            accepted = true;
            m_7379_();
        }).m_252987_(f_96543_ / 2 - 155, f_96544_ / 6 + 96, 150, 20).m_253136_());
        m_142416_(Button.m_253074_(Component.m_237113_("Cancel"), b -> m_7379_())
            .m_252987_(f_96543_ / 2 + 5, f_96544_ / 6 + 96, 150, 20).m_253136_());
    }

    @Override
    public void m_7379_() { f_96541_.m_91152_(parent); }

    /** Stand-in: the link asked about. */
    public String url() { return url; }

    /** Stand-in: whether "Open" was pressed (no browser exists headless). */
    public boolean accepted() { return accepted; }
}
