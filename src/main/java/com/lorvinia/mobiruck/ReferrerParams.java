package com.lorvinia.mobiruck;

public class ReferrerParams {

    private String campaign;
    private String source;
    private String medium;
    private String term;
    private String content;
    private String tid;
    private String network;
    private String refer;

    /**
     * @return The campaign
     */
    public String getCampaign() {
        return campaign;
    }

    /**
     * @param campaign The campaign
     */
    public void setCampaign(String campaign) {
        this.campaign = campaign;
    }

    /**
     * @return The source
     */
    public String getSource() {
        return source;
    }

    /**
     * @param source The source
     */
    public void setSource(String source) {
        this.source = source;
    }

    /**
     * @return The medium
     */
    public String getMedium() {
        return medium;
    }

    /**
     * @param medium The medium
     */
    public void setMedium(String medium) {
        this.medium = medium;
    }

    /**
     * @return The term
     */
    public String getTerm() {
        return term;
    }

    /**
     * @param term The term
     */
    public void setTerm(String term) {
        this.term = term;
    }

    /**
     * @param content The content
     */
    public void setContent(String content) {
        this.content = content;
    }

    /**
     * @param tid The tid
     */
    public void setTid(String tid) {
        this.tid = tid;
    }

    /**
     * @param network The network
     */
    public void setNetwork(String network) {
        this.network = network;
    }

    /**
     * @param refer The refer
     */
    public void setRefer(String refer) {
        this.refer = refer;
    }

}
